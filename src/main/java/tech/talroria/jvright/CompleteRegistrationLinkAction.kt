/*
 * Validates the mailed link, takes the register token from its fragment, posts it with the
 * password, then clears the field and bootstraps with the copied password.
 */
package tech.talroria.jvright

import android.net.Uri
import android.widget.EditText

// Completes registration with the token from the mailed link and the entered password.
internal suspend fun NativeActivity.completeRegistrationLinkAction(link: EditText, password: EditText) {
    val uri = Uri.parse(link.text.toString())
    require(AppLinks.trusted(uri.toString())) { "Нужна ссылка JVRight из письма" }
    // The fragment is parsed as a query string, so a fragment "register=abc&x=1" gives token
    // "abc".
    val token = Uri.parse("https://local/?" + uri.fragment.orEmpty()).getQueryParameter("register")
        ?: error("В ссылке нет кода регистрации")
    app.api.request("/api/registration/complete", obj(
        "token" to token, "password" to password.text.toString()))
    val entered = password.text.toString()
    password.text.clear()
    bootstrap(entered)
}
