/*
 * Runs key installation for a claimed bundle from the dialog and hands any failure other than
 * cancellation to failed, together with the retry button and the pending keys holder.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView

import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

internal suspend fun NativeDeviceLink.receiveInstallKeys(
    bundle: JsonObject,
    dialog: AlertDialog,
    retry: Button,
    status: TextView,
    pendingKeys: Ref.ObjectRef<JsonObject?>
) {
    try {
        installKeys(dialog, retry, status, bundle)
    } catch (error: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as an installation failure.
        throw error
    } catch (error: Exception) {
        failed(status, pendingKeys, retry, error)
    } finally {
        // The dialog can be closed again once the installation attempt is over
        dialog.setCancelable(true)
        // Runs in finally, so even after cancellation the dialog is not left with its cancel
        // button disabled.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
    }
}
