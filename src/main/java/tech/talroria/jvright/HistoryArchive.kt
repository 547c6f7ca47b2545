/*
 * Exports and restores a message history as a password-protected archive built with
 * HistoryArchiveCore, bound to the id that app.uid() returns when each call starts. Export writes
 * every message, then each attachment's bytes as ordered chunk records, then the deleted ids into
 * one Writer, and finishes it. Restore copies the chosen document into a cache file, reads it once
 * without applying anything, then replays its records into app.history in written order.
 */
package tech.talroria.jvright

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HistoryArchive(private val app: NativeApp) {
    /**
     * Mode "wt" truncates any existing document before the archive is written.
     */
    suspend fun export(uri: Uri, password: String): Unit = withContext(Dispatchers.IO) {
        val expected = app.uid()
        app.contentResolver.openOutputStream(uri, "wt")!!.use { output ->
            val archive = HistoryArchiveCore.Writer(output, expected, password)
            app.history.allMessages(expected).forEach { value ->
                check(app.uid() == expected)
                archive.record(obj("kind" to "message").also { it.add("value", value) })
                value["attachment"]?.takeUnless { it.isJsonNull }?.asJsonObject?.let { file ->
                    val id = file.s("id")
                    val size = file["size"].asLong
                    val input = app.history.openFile(expected, id)
                        ?: error("Дождитесь сохранения всех вложений перед созданием копии")
                    input.use { source ->
                        // Attachments are written in chunks of at most 512 KiB.
                        var offset = 0L
                        while (offset < size) {
                            // Each chunk is the smaller of CHUNK and the bytes left, so only the
                            // last one may be short; offset and total let restore see which chunk
                            // completes the file.
                            val length = min(HistoryArchiveCore.CHUNK.toLong(), size - offset).toInt()
                            val block = ByteArray(length)
                            var done = 0
                            while (done < length) {
                                val count = source.read(block, done, length - done)
                                // A read of -1 before length bytes means the stored file is
                                // shorter than its recorded size, so require throws.
                                require(count > 0)
                                done += count
                            }
                            archive.record(obj("kind" to "file", "id" to id, "offset" to offset, "total" to size, "data" to CryptoCore.b64(block)))
                            offset += length
                        }
                        // After exactly size bytes the stream must be at its end, so a file longer
                        // than its recorded size also fails.
                        require(source.read() == -1)
                    }
                }
            }
            app.history.allDeleted(expected).forEach { archive.record(obj("kind" to "deleted", "id" to it)) }
            archive.finish()
        }
    }

    suspend fun restore(uri: Uri, password: String): Unit = withContext(Dispatchers.IO) {
        val expected = app.uid()
        val encrypted = File.createTempFile("history-import-", ".jvar", app.cacheDir)
        val temp = File.createTempFile("history-file-", ".tmp", app.cacheDir)
        try {
            app.contentResolver.openInputStream(uri)!!.use { source -> encrypted.outputStream().use { target ->
                val buffer = ByteArray(65536)
                var copied = 0L
                while (true) {
                    val read = source.read(buffer)
                    if (read == -1) break
                    copied += read
                    // 17179869184 bytes is 16 GiB; copying stops with an error once the running
                    // total passes it.
                    if (copied > 17179869184L) throw IllegalArgumentException("Слишком большой архив")
                    // Free space in the cache directory is checked before every buffer write and
                    // must stay above 128 MiB.
                    if (app.cacheDir.usableSpace <= 134217728L) throw IllegalArgumentException("Недостаточно места для восстановления")
                    target.write(buffer, 0, read)
                }
            } }
            // The archive is read through once before its records are applied in a second pass.
            encrypted.inputStream().use { HistoryArchiveCore.read(it, expected, password) }
            // Records arrive in archive order, so each attachment's chunks build up one after
            // another in the single temp file.
            encrypted.inputStream().use { HistoryArchiveCore.read(it, expected, password) { record ->
                check(app.uid() == expected)
                when (record.s("kind")) {
                    "message" -> app.history.saveMessage(expected, record.getAsJsonObject("value"))
                    "file" -> {
                        val offset = record["offset"].asLong
                        val data = CryptoCore.unb64(record.s("data"))
                        // Offset 0 opens without append, which truncates leftovers from an earlier
                        // attachment; later chunks append.
                        FileOutputStream(temp, offset != 0L).use { it.write(data) }
                        // Example: total 10 stored as 6 bytes at offset 0 and 4 at offset 6; after
                        // the second, 6 + 4 = 10, so the temp file is saved and deleted.
                        if (offset + data.size == record["total"].asLong) {
                            temp.inputStream().use { app.history.saveFile(expected, record.s("id"), it, temp.length()) }
                            temp.delete()
                        }
                    }
                    "deleted" -> app.history.remove(expected, record.s("id"))
                }
            } }
        } finally {
            // Both cache files are removed whether restore succeeds or throws.
            encrypted.delete()
            temp.delete()
        }
    }
}
