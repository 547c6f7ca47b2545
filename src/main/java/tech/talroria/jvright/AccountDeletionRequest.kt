/*
 * Sends a deletion request for the signed-in account with the given password and shows the
 * returned request number in a dialog.
 */
package tech.talroria.jvright

import android.app.AlertDialog

internal suspend fun NativeActivity.requestAccountDeletion(password: String) {
    // The dialog shows only after this request returns, because its number comes from the
    // response.
    val request = app.api.request("/api/account/deletion", obj(
        "username" to app.me!!.s("username"),
        "password" to password,
        "confirmed" to true,
    )).asJsonObject
    AlertDialog.Builder(this)
        .setTitle("Запрос принят")
        .setMessage("Номер: " + request.s("id") + "\nСохраните его. Оператор рассмотрит запрос в течение 30 дней.")
        .setPositiveButton("Понятно", null)
        .show()
}
