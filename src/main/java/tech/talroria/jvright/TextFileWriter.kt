/*
 * Writes a string as UTF-8 bytes to a content URI, and use closes the stream even if the write
 * throws.
 */
package tech.talroria.jvright

import android.net.Uri

class TextFileWriter(
    private val activity: NativeActivity,
    private val uri: Uri,
    private val text: String,
) {
    suspend operator fun invoke() {
        // A missing output stream is reported as an IllegalStateException.
        val stream = activity.contentResolver.openOutputStream(uri)
            ?: throw IllegalStateException("Не удалось сохранить")
        stream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
    }
}
