/*
 * Logs out by ending any call, notifying the server, clearing session and user state, cancelling
 * incoming work, then showing login.
 */
package tech.talroria.jvright

class LogoutAction(
    private val activity: NativeActivity
) {
    suspend operator fun invoke() {
        activity.app.call?.end("Вы вышли из аккаунта")
        activity.app.api.request("/api/logout", obj())
        activity.app.messageNotices.signedOut()
        activity.app.api.clearSession()
        activity.app.me = null
        activity.incomingJob?.cancel()
        activity.login()
    }
}
