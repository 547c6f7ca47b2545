/*
 * Logs out on the server first, then clears local session and shows login.
 */
package tech.talroria.jvright

suspend fun NativeActivity.logout() {
    app.api.request("/api/logout", obj())
    app.messageNotices.signedOut()
    app.api.clearSession()
    login()
}
