/*
 * Approves the link pasted into the dialog's field, but only while the signed-in account still
 * matches the one that opened the dialog. Success dismisses the dialog, and any other failure
 * shows its message in the status view.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView

import java.util.concurrent.CancellationException

internal suspend fun NativeDeviceLink.approvePaste(
    user: String,
    field: EditText,
    dialog: AlertDialog,
    status: TextView
) {
    try {
        // The pasted link may only be approved for the account that opened the dialog
        require(app.me?.s("id") == user) {
            "Аккаунт изменился"
        }
        approve(field.text.toString().trim())
        dialog.dismiss()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine stops instead of being reported
        // as a link error.
        throw error
    } catch (error: Exception) {
        status.text = error.message ?: "Не удалось проверить ссылку"
    } finally {
        // Re-enables the confirm button however the attempt ends.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    }
}
