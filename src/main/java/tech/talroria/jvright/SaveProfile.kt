/*
 * Saves the edited display name, resending the current avatar, and copies the name the server
 * returns into app.me.
 */
package tech.talroria.jvright

import android.widget.EditText

suspend fun NativeActivity.saveProfile(name: EditText) {
    val result = app.api.request("/api/profile", obj("display_name" to name.text.toString(), "avatar" to app.me!!.s("avatar"))).asJsonObject
    app.me!!.addProperty("display_name", result.s("display_name"))
    notice("Профиль сохранён")
}
