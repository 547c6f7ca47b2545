/*
 * Submits the auth form to the register or login endpoint, then clears the password fields and
 * either completes registration with a notice or bootstraps with the typed password.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

internal class AuthAction(
    private val registering: Boolean,
    private val activity: NativeActivity,
    private val body: JsonObject,
    private val form: NativeAuthView
) {
    suspend operator fun invoke() {
        try {
            if (registering) {
                // Registration fetches the legal version first so the body carries
                // consent_version.
                val legal = activity.app.api.request("/api/legal").asJsonObject
                body.addProperty("consent_version", legal.s("version"))
            }
            activity.app.api.request(if (registering) "/api/register" else "/api/login", body)
            // The password is read before the fields are cleared because bootstrap still needs it.
            val realPassword = form.password.text.toString()
            form.password.text.clear()
            form.repeat.text.clear()
            if (registering) {
                activity.completeRegistration()
                activity.notice("Письмо отправлено. Скопируйте ссылку подтверждения из письма")
            } else {
                activity.bootstrap(realPassword)
            }
        } finally {
            // Busy is reset even when a request throws, and the exception still reaches the
            // caller.
            form.busy = false
        }
    }
}
