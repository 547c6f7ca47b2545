/*
 * Sends a chat route's typing indicator to the API, throttled and auto-expiring. changed() queues
 * true at most every 2 seconds while there is text, focus and the app is in the foreground, and
 * arms a 3.5-second expiry; stop() queues false only after a true. One coroutine drains the
 * conflated channel, ending when the signed-in account changes or close() closes it.
 */
package tech.talroria.jvright

import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeChatTyping(
    private val app: NativeApp,
    private val route: String,
) {
    private val clientId = UUID.randomUUID().toString().replace("-", "")
    private val account = app.uid()
    /**
     * Conflated, so a burst of changes collapses to the latest state instead of queuing requests.
     */
    private val updates = Channel<Boolean>(Channel.CONFLATED)
    private var active = false
    private var closed = false
    private var lastSent = 0L
    private var expiry: Job? = null

    init {
        app.scope.launch {
            for (typing in updates) {
                // Stop sending once the current user is no longer the account this was created for
                if (app.me?.s("id") != account) break
                try {
                    app.api.request("$route/typing", obj("typing" to typing, "client_id" to clientId))
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
        }
    }

    fun changed(hasText: Boolean, focused: Boolean) {
        if (closed) return
        if (!hasText || !focused || !app.messageNotices.foreground) {
            stop()
            return
        }
        val now = SystemClock.elapsedRealtime()
        // With calls at 0, 1500 and 2100 ms, true is sent at 0 and 2100 only.
        if (!active || now - lastSent >= 2_000) {
            updates.trySend(true)
            lastSent = now
        }
        active = true
        expiry?.cancel()
        // Each call restarts the timer, so stop() runs only after 3.5 seconds without a change.
        expiry = app.scope.launch {
            delay(3_500)
            stop()
        }
    }

    fun stop() {
        expiry?.cancel()
        expiry = null
        if (active && !closed) updates.trySend(false)
        active = false
    }

    fun close() {
        stop()
        // Set after stop() so its final false is still queued before the channel closes.
        closed = true
        updates.close()
    }
}
