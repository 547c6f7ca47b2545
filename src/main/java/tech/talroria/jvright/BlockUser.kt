/*
 * Sends a block request for uid, calls friends(), then shows a notice.
 */
package tech.talroria.jvright

suspend fun NativeActivity.blockUser(uid: String) {
    val response = app.api.request("/api/safety/blocks/$uid", obj("blocked" to true)).asJsonObject
    friends()
    val mediaDisconnected = response.b("media_disconnected")
    // A false media_disconnected flag adds that ending the call is still being checked.
    notice(
        if (mediaDisconnected) "Пользователь заблокирован"
        else "Пользователь заблокирован. Завершение звонка ещё проверяется сервером."
    )
}
