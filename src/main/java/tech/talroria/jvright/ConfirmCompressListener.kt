/*
 * Resumes the pending Boolean? continuation with true when the dialog button this listener is
 * attached to is clicked.
 */
package tech.talroria.jvright

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ConfirmCompressListener(private val continuation: CancellableContinuation<Boolean?>) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Guards against resuming twice, for example after a cancel already delivered null.
        if (continuation.isActive)
            continuation.resume(true)
    }
}
