/*
 * Waits 200 milliseconds without blocking, then opens the call screen.
 */
package tech.talroria.jvright

import kotlinx.coroutines.delay

internal suspend fun NativeActivity.showCallScreenAfterDelay() {
    delay(200)
    callScreen()
}
