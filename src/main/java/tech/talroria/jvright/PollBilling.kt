/*
 * Calls checkBilling at once and then every five seconds until the scope is cancelled.
 */
package tech.talroria.jvright

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollBilling(service: CallService) {
    while (isActive) {
        service.checkBilling(); delay(5_000)
    }
}
