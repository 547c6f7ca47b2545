/*
 * Sends a picked or given file as an encrypted chat attachment, and turns such attachments back
 * into plain temp files. Upload copies the source into a cache temp file within the billing byte
 * limit. It builds a descriptor with a random key, nonce prefix and chunk size, and posts an
 * encrypted placeholder message carrying that descriptor. It then streams the file in sealed
 * chunks to a path named by that message's id. If the upload fails, the pending message is
 * deleted. Download reverses the chunking and checks the total against the descriptor size.
 */
package tech.talroria.jvright

import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.JsonObject
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

class NativeFiles(private val app: NativeApp) {
    /**
     * 1 shl 20 is 1,048,576 plain bytes per chunk; the value is also written into the descriptor,
     * so download knows the block size.
     */
    private val chunk = 1 shl 20
    /**
     * A getter, so each access builds a fresh client from the api client with a 15-minute
     * whole-call timeout.
     */
    private val client: OkHttpClient get() = app.api.client.newBuilder().callTimeout(15, TimeUnit.MINUTES).build()

    /**
     * The decoded prefix gets a 4-byte big-endian chunk index appended; index 1 adds 00 00 00 01.
     * Each chunk under the one key thus gets a distinct nonce.
     */
    private fun nonce(base: String, index: Int): ByteArray =
        CryptoCore.unb64(base) + ByteBuffer.allocate(4).putInt(index).array()

    /**
     * Loops because read may return fewer bytes than asked. The array is shorter only at end of
     * stream, and empty when nothing remains.
     */
    private fun readChunk(stream: InputStream, size: Int): ByteArray {
        val value = ByteArray(size)
        var total = 0
        while (total < size) {
            val read = stream.read(value, total, size - total)
            if (read < 0) break
            total += read
        }
        return value.copyOf(total)
    }

    suspend fun upload(
        uri: Uri,
        channel: String?,
        peer: String?,
        replyId: String? = null,
        sourceFile: File? = null,
        compressPhoto: Boolean = false,
    ) {
        var tempFile: File? = null
        var uploadedMessageId: String? = null
        try {
        val billing = app.api.request("/api/billing").asJsonObject
        val limit = billing["file_bytes"].asLong
        val uid = app.uid()
        // Exactly one of channel and peer must be set; both set or both null is rejected.
        if ((channel == null) == (peer == null)) throw IllegalArgumentException("Чат не выбран")
        val endpoint = if (channel != null) "/api/channels/$channel" else "/api/direct/$peer"
        // For direct chats the two uids are sorted, so both sides derive the same scope: uids "b"
        // and "a" give "direct:a:b".
        val keyScope = channel ?: listOf(uid, peer!!).sorted().joinToString(":", "direct:")
        // attachments are always sent end-to-end encrypted
        val encrypted = true
        val source = withContext(Dispatchers.IO) { File.createTempFile("native-upload-", ".tmp", app.cacheDir) }
        // Recorded right after creation, so finally deletes the temp file even if copying fails.
        tempFile = source
        var original = sourceFile?.name ?: "file"
        original = withContext(Dispatchers.IO) {
            copySource(
                sourceFile,
                uri,
                original,
                source,
                limit,
            )
        }
        // Only picked files whose name ends in .jpg or .jpeg, in any case, are recompressed. Size
        // is read afterwards, so it reflects the compressed bytes.
        if (compressPhoto && sourceFile == null && original.matches(Regex("(?i).*\\.jpe?g"))) {
            withContext(Dispatchers.IO) { HistoryPhoto.compress(source) }
        }
        val size = source.length()
        if (size <= 0) throw IllegalArgumentException("Файл пуст")
        val descriptor = if (encrypted) {
            val mime = if (sourceFile != null) "audio/mp4"
            else app.contentResolver.getType(uri) ?: "application/octet-stream"
            obj(
                "name" to original,
                "type" to mime,
                "size" to size,
                "key" to CryptoCore.b64(CryptoCore.random(32)),
                "nonce" to CryptoCore.b64(CryptoCore.random(8)),
                "chunk" to chunk,
                "fileId" to UUID.randomUUID().toString(),
            )
        } else null
        if (sourceFile != null && descriptor != null) {
            val duration = withContext(Dispatchers.IO) { AudioDuration.read(source) }
            if (duration > 0) descriptor.addProperty("duration_ms", duration)
        }
        // Ceiling division: 2,500,000 bytes gives (2,500,000 + 1,048,575) / 1,048,576 = 3 chunks.
        val chunks = (size + chunk - 1) / chunk
        // Each sealed chunk gains a 16-byte tag, so that example sends 2,500,048 bytes. This
        // figure is checked against the limit and also serves as the Content-Length.
        val transferSize = size + if (encrypted) chunks * 16 else 0L
        if (transferSize > limit)
            throw IllegalArgumentException("С учётом шифрования файл превышает лимит тарифа. Выберите файл немного меньше")
        val me = app.identity()
        val textKeys = app.api.request("$endpoint/text-keys").asJsonObject
        val keys = textKeys.getAsJsonArray("members")
        // Any member with an empty key aborts the upload before a message is created.
        for (key in keys) {
            if (key.asJsonObject.s("key").isEmpty())
                throw IllegalArgumentException("Попросите собеседника открыть обновлённое приложение для подключения защиты чата")
        }
        val placeholder = obj("body" to "")
        placeholder.add("file", descriptor)
        // The reply quote goes inside the encrypted placeholder, beside the file descriptor.
        val envelope = withContext(Dispatchers.Default) {
            app.history.quote(app.uid(), replyId)?.let { placeholder.add("reply", it) }
            CryptoCore.encrypt(me, keyScope, placeholder, keys, app::trust)
        }
        // The message is created first, with attachment_pending set. Its id names the attachment
        // path, and from here on any failure deletes it.
        val intent = app.api.request(
            "$endpoint/messages",
            obj("body" to envelope, "reply_to_id" to replyId, "attachment_pending" to true),
        ).asJsonObject
        val id = intent.s("id")
        uploadedMessageId = id
        val path = "/api/chats/encrypted/$id/attachments"
        // Stops before any bytes are sent if the signed-in account changed during the awaits
        // above.
        if (app.uid() != uid) throw IllegalArgumentException("Аккаунт изменился")
        withContext(Dispatchers.IO) {
            val body = object : RequestBody() {
                override fun contentType() = "application/octet-stream".toMediaType()
                // The body streams the temp file once, so it is marked one-shot and cannot be
                // replayed.
                override fun isOneShot() = true
                override fun contentLength() = transferSize
                override fun writeTo(sink: BufferedSink) {
                    source.inputStream().use { input ->
                        repeat(chunks.toInt()) { index ->
                            val plain = readChunk(input, min(chunk.toLong(), size - index * chunk).toInt())
                            if (descriptor == null) {
                                sink.write(plain)
                            } else {
                                val sealed = CryptoCore.aes(Cipher.ENCRYPT_MODE, CryptoCore.unb64(descriptor.s("key")), nonce(descriptor.s("nonce"), index), plain)
                                sink.write(sealed)
                            }
                        }
                    }
                }
            }
            val request = Request.Builder().url("$ORIGIN$path").header("Origin", ORIGIN)
                .apply { if (!encrypted && replyId != null) header("X-Reply-To", replyId) }
                .header("X-File-Name", Uri.encode(if (encrypted) "encrypted.jve" else original))
                .post(body).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Не удалось отправить файл (${response.code})")
            }
        }
        } catch (error: Exception) {
            // drop the pending message when the attachment could not be sent
            uploadedMessageId?.let { id ->
                withContext(NonCancellable) {
                    // NonCancellable lets the delete run even when the upload was cancelled.
                    // runCatching drops its own failure, so the original error is what gets
                    // rethrown.
                    runCatching { app.api.request("/api/messages/$id/delete", obj()) }
                }
            }
            throw error
        } finally {
            tempFile?.let { source ->
                withContext(NonCancellable + Dispatchers.IO) { source.delete() }
            }
        }
    }

    suspend fun download(attachment: JsonObject, descriptor: JsonObject): File =
        withContext(Dispatchers.IO) { downloadAttachment(attachment, descriptor) }

    /** Copies sourceFile, or else the picked file, into target, refusing more than limit bytes; returns the original name. */
    private fun copySource(sourceFile: File?, uri: Uri, original: String, target: File, limit: Long): String {
        val resolver = app.contentResolver
        // Uses the provider's display name, falling back to original when the query yields no row
        // or no cursor.
        val name = if (sourceFile != null) original
        else resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } ?: original
        (sourceFile?.inputStream() ?: resolver.openInputStream(uri) ?: throw IllegalStateException("Файл недоступен")).use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(65536)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // The limit is checked before each write, so the copy stops as soon as the
                    // running total passes limit.
                    if (copied > limit) throw IllegalArgumentException("Файл превышает лимит тарифа")
                    output.write(buffer, 0, read)
                }
            }
        }
        return name
    }

    /**
     * The sealed bytes from this device's history, or else from the server (the attachment id is
     * the message id), opened chunk by chunk into a temp file the caller deletes.
     */
    private fun downloadAttachment(attachment: JsonObject, descriptor: JsonObject): File {
        val path = "/api/chats/encrypted/${attachment.s("id")}/attachments"
        // A local history copy is preferred; the server is asked only when openFile returns null.
        // A failed response is closed here, while a successful one's stream is closed by
        // input.use.
        val input = app.history.openFile(app.uid(), attachment.s("id"))
            ?: client.newCall(Request.Builder().url("$ORIGIN$path").header("Origin", ORIGIN).build()).execute().let { response ->
                if (!response.isSuccessful) { response.close(); throw IllegalStateException("Не удалось загрузить файл (${response.code})") }
                response.body!!.byteStream()
            }
        val target = File.createTempFile("native-download-", ".tmp", app.cacheDir)
        try {
            input.use { source -> target.outputStream().use { output ->
                var index = 0
                var total = 0L
                while (true) {
                    // Each sealed chunk is the plain chunk plus its 16-byte tag; only the last is shorter.
                    val sealed = readChunk(source, descriptor["chunk"].asInt + 16)
                    // An empty read means every sealed chunk has been consumed.
                    if (sealed.isEmpty()) break
                    // index++ must match the order used by upload, or each nonce would differ from
                    // the one used to seal that chunk.
                    val plain = CryptoCore.aes(Cipher.DECRYPT_MODE, CryptoCore.unb64(descriptor.s("key")), nonce(descriptor.s("nonce"), index++), sealed)
                    output.write(plain)
                    total += plain.size
                }
                // The decrypted total must equal the descriptor size; a mismatch throws, and the
                // catch below removes the partial file.
                require(total == descriptor["size"].asLong) { "Файл повреждён" }
            } }
            return target
        } catch (error: Exception) {
            // On any failure the temp file is removed, so the caller only ever receives a complete
            // file.
            target.delete()
            throw error
        }
    }
}
