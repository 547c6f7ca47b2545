/*
 * Polls the server every 4 seconds while the scope is active, and ends the call once the call is
 * missing or its state is not "accepted"; any other failure is ignored and retried.
 */
package tech.talroria.jvright

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CallService.pollCallUntilAccepted(scope: CoroutineScope) {
    while (scope.isActive) {
        try {
            val polled = app.api.request("/api/calls/poll", obj("call_id" to target)).asJsonObject.get("call")
            if (polled == null || polled.isJsonNull || polled.asJsonObject.s("state") != "accepted") {
                end("Собеседник завершил звонок")
                return
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the scope stops the loop instead of being swallowed by
            // the generic catch below.
            throw error
        } catch (e: Exception) {
            // Failed polls are ignored and retried after the delay.
        }
        delay(4_000)
    }
}
