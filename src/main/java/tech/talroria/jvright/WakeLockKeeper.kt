/*
 * Every 300,000 ms while the scope is active, calls acquire(600_000) on wake if it is set.
 */
package tech.talroria.jvright

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CallService.keepWakeLockAlive(scope: CoroutineScope) {
    while (scope.isActive) {
        delay(300_000)
        wake?.acquire(600_000)
    }
}
