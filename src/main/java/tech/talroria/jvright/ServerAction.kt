/*
 * Suspending callable that only runs the activity's server step.
 */
package tech.talroria.jvright

class ServerAction(
    private val activity: NativeActivity
) {
    suspend operator fun invoke() {
        activity.server()
    }
}
