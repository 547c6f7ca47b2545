/*
 * Imports the activity's pending key text with the given password and posts a notice on success.
 */
package tech.talroria.jvright

class ImportKeyTask(private val activity: NativeActivity, private val password: String) {
    suspend operator fun invoke() {
        // Returns quietly when no text is pending.
        val text = activity.importText ?: return
        try {
            activity.app.importKey(text, password)
            activity.notice("Ключ импортирован")
        } finally {
            activity.importText = null
        }
    }
}
