/*
 * Asks the server to resend the registration mail, then notifies the user.
 */
package tech.talroria.jvright

internal suspend fun NativeActivity.resendRegistrationAction() {
    app.api.request("/api/registration/resend", obj())
    notice("Письмо отправлено")
}
