/*
 * Runs a device action and bumps revision only on success. Cancellation is rethrown; other
 * failures set the call notice.
 */
package tech.talroria.jvright

import java.util.concurrent.CancellationException

internal suspend fun CallService.runCallAction(block: suspend () -> Unit) {
    try { block(); revision += 1 }
    catch (error: CancellationException) { throw error }
    catch (error: Exception) { app.callNotice = error.message ?: "Не удалось изменить устройство" }
}
