/*
 * Shows a progress notice, unlocks the vault with the password, then shows vault.lastStatus in a
 * dialog.
 */
package tech.talroria.jvright

import android.app.AlertDialog

suspend fun NativeActivity.unlockVault(password: String) {
    notice("Проверяем зашифрованную копию и ключи серверов…")
    app.vault.unlock(password)
    AlertDialog.Builder(this).setTitle("Результат синхронизации").setMessage(app.vault.lastStatus).setPositiveButton("Понятно", null).show()
}
