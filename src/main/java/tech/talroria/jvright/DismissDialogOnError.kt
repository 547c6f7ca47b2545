/*
 * Function object that dismisses its dialog on every call, ignoring the throwable, including null.
 */
package tech.talroria.jvright

import android.app.AlertDialog

class DismissDialogOnError(private val dialog: AlertDialog) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        dialog.dismiss()
    }
}
