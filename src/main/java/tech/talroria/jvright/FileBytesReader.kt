package tech.talroria.jvright

import android.net.Uri
import java.io.ByteArrayOutputStream

class FileBytesReader(private val activity: NativeActivity, private val uri: Uri) {
    suspend fun read(): ByteArray {
        // A null stream from the resolver becomes an exception rather than an empty result.
        val stream = activity.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Файл недоступен")
        // Reads the start of the URI's content in 1024-byte chunks, and use closes the input
        // stream afterwards.
        return stream.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            // Stops reading once a little more than 16000 bytes have been collected
            while (out.size() <= 16000) {
                val read = input.read(buffer)
                // A negative count means end of stream, so shorter files are returned whole.
                if (read < 0) {
                    break
                }
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        }
    }
}
