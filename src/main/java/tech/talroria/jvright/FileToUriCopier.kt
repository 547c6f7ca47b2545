/*
 * Copies a local file into a content URI opened for writing and returns the byte count that copyTo
 * reports.
 */
package tech.talroria.jvright

import android.net.Uri
import java.io.File
import java.io.FileInputStream

class FileToUriCopier(private val activity: NativeActivity, private val uri: Uri, private val file: File) {
    suspend fun copy(): Long {
        val stream = activity.contentResolver.openOutputStream(uri)
            ?: throw IllegalStateException("Не удалось открыть файл назначения")
        // The inner use closes the file stream first and then the outer one closes the
        // destination, even if copying throws.
        return stream.use { out ->
            FileInputStream(file).use { input ->
                input.copyTo(out)
            }
        }
    }
}
