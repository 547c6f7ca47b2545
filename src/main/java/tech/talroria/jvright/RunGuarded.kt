/*
 * Runs a suspending block, turning non-cancellation exceptions into user feedback instead of
 * letting them escape.
 */
package tech.talroria.jvright

import java.util.concurrent.CancellationException

internal suspend fun NativeActivity.runGuarded(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so cancellation keeps propagating rather than being shown as an error.
        throw error
    } catch (error: Exception) {
        // The status view may not be set up yet; only show the message once it exists
        val view = try {
            status
        } catch (notReady: UninitializedPropertyAccessException) {
            null
        }
        view?.text = error.message ?: "Не удалось выполнить действие"
        // A 401 with a signed-in user clears notices, the user and any call, then shows login.
        if (error is ApiException && error.status == 401 && app.me != null) {
            app.messageNotices.signedOut()
            app.me = null
            app.call?.end("Сессия истекла")
            login()
        } else if (error is ApiException && error.status == 428) {
            // Status 428 opens legal().
            legal()
        }
    }
}

suspend fun NativeDeviceLink.runGuarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Device link failures only notify, falling back to a fixed message.
            notify(e.message?:"Подключение не удалось")
        }
    }
