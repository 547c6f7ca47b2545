/*
 * Resumes the pending Boolean? continuation with false when the dialog button this listener is
 * attached to is clicked.
 */
package tech.talroria.jvright

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class DeclineCompressListener(private val continuation: CancellableContinuation<Boolean?>) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Does nothing if another listener or cancellation already completed the continuation.
        if (continuation.isActive)
            continuation.resume(false)
    }
}
