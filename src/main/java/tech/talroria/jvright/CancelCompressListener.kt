/*
 * Resumes a suspended Boolean? continuation with null when the dialog is cancelled, so the caller
 * can tell dismissal apart from an explicit answer.
 */
package tech.talroria.jvright

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class CancelCompressListener(private val continuation: CancellableContinuation<Boolean?>) :
    DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        // Skipped once the continuation has been resumed or cancelled, since a second resume would
        // throw.
        if (continuation.isActive)
            continuation.resume(null)
    }
}
