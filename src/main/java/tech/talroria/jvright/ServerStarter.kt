/*
 * Suspending callable that only forwards to the activity's server function.
 */
package tech.talroria.jvright

class ServerStarter(private val activity: NativeActivity) {

    suspend operator fun invoke() {
        activity.server()
    }
}
