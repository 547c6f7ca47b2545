/*
 * Approves a pending device link by unlocking the vault if needed, adding a random claim to the
 * exported keys, sealing them off the main thread and posting the envelope with only the claim's
 * hash.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NativeDeviceLink.approveDeviceLink(
        user: String,
        password: EditText,
        dialog: AlertDialog,
        link: DeviceLinkCrypto.Link,
        status: TextView
    ) {
        try {
            // Throws IllegalArgumentException, shown in the status view, if another account is
            // signed in.
            require(app.uid()==user)
            if (!app.vault.ready()) {
                val pass = password.text.toString()
                // The field is cleared before the empty check, so a retry needs the password typed
                // again.
                password.text.clear()
                require(pass.isNotEmpty()) { "Введите пароль для подготовки копии ключей" }
                app.vault.unlock(pass)
            }
            val keys = app.vault.exportLinkedKeys()
            val claim = CryptoCore.url(CryptoCore.random(32))
            keys.addProperty("claim", claim)
            val envelope = withContext(Dispatchers.Default) { sealEnvelope(link, keys) }
            // Checked again after sealing, because the dialog may have closed or the account
            // changed meanwhile.
            require(dialog.isShowing && app.uid() == user) { "Подключение отменено" }
            envelope.addProperty("recipient_key", link.publicKey)
            envelope.addProperty("claim_hash", CryptoCore.hash(claim.toByteArray()))
            app.api.request("/api/device-links/${link.id}/approve", envelope)
            dialog.dismiss()
            notify("Подключение подтверждено. Продолжите на новом устройстве.")
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a failure.
            throw e
        } catch (e: Exception) {
            status.text = e.message ?: "Подключение не удалось"
        } finally {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        }
    }
