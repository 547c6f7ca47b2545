/*
 * Once a second, advances the recording and ends the call when a deadline is set and reached. The
 * first check comes one second after start.
 */
package tech.talroria.jvright

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.tickRecording(service: CallService) {
    while (isActive) {
        delay(1_000)
        service.recording.tick()
        service.deadline?.let { if (System.currentTimeMillis() >= it) service.end("Час базового тарифа завершён. Можно присоединиться заново или выбрать Plus") }
    }
}
