/*
 * Builds an invite link for a server that also carries the server's media key, then opens the
 * system share sheet with it.
 */
package tech.talroria.jvright

import android.content.Intent
import android.net.Uri

internal suspend fun NativeActivity.shareServerInvite(id: String) {
    // The vault syncs only when the key is missing; if it is still missing afterwards, error
    // throws IllegalStateException.
    if (app.mediaKey(id) == null) app.vault.sync()
    val key = app.mediaKey(id) ?: error("Синхронизируйте ключ сервера в профиле")
    val response = app.api.request("/api/servers/$id/invite").asJsonObject
    // Only the invite query parameter of the returned URL is reused.
    val invite = Uri.parse(response.s("url")).getQueryParameter("invite")
    // The server key travels in the URL fragment together with the invite code
    val secret = "https://messenger.example/app?invite=$invite#server=$id&key=$key"
    startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, secret),
        "Пригласить в JVRight"
    ))
}
