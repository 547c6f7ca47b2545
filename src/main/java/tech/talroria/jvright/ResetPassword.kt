/*
 * Resets the password from a pasted recovery link, which AppLinks.trusted must accept. The reset
 * token is read from the link's fragment.
 */
package tech.talroria.jvright

import android.net.Uri
import android.widget.EditText

internal suspend fun resetPassword(activity: NativeActivity, link: EditText, password: EditText) {
    val uri = Uri.parse(link.text.toString())
    require(AppLinks.trusted(uri.toString())) { "Нужна ссылка из письма JVRight" }
    // The fragment is parsed as a query string, so a fragment of reset=abc yields the token abc,
    // and a link without that key throws.
    val token = Uri.parse("https://local/?${uri.fragment.orEmpty()}").getQueryParameter("reset") ?: error("В ссылке нет кода восстановления")
    activity.app.api.request("/api/recovery/reset", obj("token" to token, "password" to password.text.toString()))
    password.text.clear(); activity.login(); activity.notice("Пароль изменён. Теперь войдите")
  }
