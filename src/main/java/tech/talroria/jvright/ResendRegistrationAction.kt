package tech.talroria.jvright

private suspend fun NativeActivity.resendRegistrationAction() {
    this.app.api.request("/api/registration/resend", obj())
    // Shown only if the request returned without throwing.
    notice("Письмо отправлено")
}
