/*
 * Reads and writes an encrypted history archive made of newline-separated JSON lines. The first
 * line is a plain header with format, version, user, salt and iteration count, and each later line
 * holds a record index, a 12-byte IV and the encrypted payload. Writer derives a key from the
 * password and a random salt, writes the header at construction, appends records with a growing
 * index, and closes with an "end" record. read() checks the header against uid, derives the same
 * key, then decrypts and validates each record in order.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import javax.crypto.Cipher

object HistoryArchiveCore {
    private const val MAX_LINE = 2 * 1024 * 1024
    const val CHUNK = 512 * 1024

    /**
     * Returns null only when the stream ends before any byte of a new line. Ending mid-line or
     * going past MAX_LINE bytes without '\n' throws.
     */
    private fun line(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value == -1) {
                if (buffer.size() == 0) return null
                throw IllegalArgumentException("Архив оборван")
            }
            if (value == '\n'.code) return buffer.toString("UTF-8")
            if (buffer.size() >= MAX_LINE)
                throw IllegalArgumentException("Слишком большая строка архива")
            buffer.write(value)
        }
    }

    fun read(
        source: InputStream,
        uid: String,
        password: String,
        receive: ((JsonObject) -> Unit)? = null
    ) {
        require(password.length >= 12)
        // line() reads one byte at a time, so an unbuffered source gets wrapped.
        val reader = if (source is BufferedInputStream) source else
            BufferedInputStream(source, 8192)
        val header = line(reader) ?: throw IllegalStateException("Пустой архив")
        val head = CryptoCore.parse(header)
        require(head.s("format") == "JVRight-history" && head.get("version").asInt == 1 &&
                head.s("user") == uid && head.get("iterations").asInt == 600_000) {
            "Это не копия текущего аккаунта"
        }
        val salt = CryptoCore.unb64(head.s("salt"))
        require(salt.size == 16)
        val key = CryptoCore.backupKey(password, salt)
        var index = 0
        var finished = false
        var fileId = ""
        var total = 0L
        var consumed = 0L
        while (true) {
            val stored = line(reader) ?: break
            // Any line after the end record is rejected.
            require(!finished) { "Данные после конца архива" }
            val record = CryptoCore.parse(stored)
            require(record.get("i").asInt == index)
            val iv = CryptoCore.unb64(record.s("iv"))
            require(iv.size == 12)
            val raw = CryptoCore.unb64(record.s("data"))
            // This is built exactly as in Writer.record: the header's exact text plus the record's
            // position.
            val aad = (header + ":" + index).toByteArray(Charsets.UTF_8)
            val inner = CryptoCore.parse(String(
                CryptoCore.aes(Cipher.DECRYPT_MODE, key, iv, raw, aad), Charsets.UTF_8))
            when (inner.s("kind")) {
                "end" -> {
                    // Here index equals the number of records before this one. For example,
                    // records 0, 1 and 2 followed by end at index 3 must say records=3. An empty
                    // fileId means no file was left partly sent.
                    require(inner.get("records").asInt == index && fileId.isEmpty())
                    finished = true
                }
                "file" -> {
                    require(inner.s("id").matches(Regex("[a-f0-9]{32}")))
                    // The first chunk of a file opens the file state, and later chunks must match
                    // it.
                    if (fileId.isEmpty()) {
                        fileId = inner.s("id")
                        total = inner.get("total").asLong
                        consumed = 0L
                    }
                    val payload = CryptoCore.unb64(inner.s("data"))
                    // For a total of 1,200,000 bytes, the chunks are 524,288 bytes at offset 0,
                    // then 524,288 at offset 524,288, then 151,424 at offset 1,048,576. After the
                    // last chunk, consumed equals total.
                    require(total in 1..263_192_576L &&
                            inner.get("total").asLong == total &&
                            inner.get("offset").asLong == consumed &&
                            inner.s("id") == fileId &&
                            payload.size in 1..CHUNK &&
                            consumed + payload.size <= total)
                    consumed += payload.size
                    if (consumed == total) fileId = ""
                }
                "message" -> {
                    val message = inner.getAsJsonObject("value")
                    // A message cannot appear between chunks of an unfinished file.
                    require(fileId.isEmpty())
                    require(message!!.s("id").matches(Regex("[a-f0-9]{32}")) &&
                            message.s("chat").matches(
                                Regex("(channel|direct):[a-f0-9]{32}")) &&
                            message.s("body").length <= 350_000 &&
                            message.has("author") && message.has("created_at"))
                }
                "deleted" -> {
                    require(inner.s("id").matches(Regex("[a-f0-9]{32}")) && fileId.isEmpty())
                }
                else -> throw IllegalStateException("Неизвестный элемент архива")
            }
            // The end record is checked but never passed to receive.
            if (!finished) receive?.invoke(inner)
            index += 1
        }
        // A stream that stops before the end record is rejected.
        require(finished) { "Архив не завершён" }
    }

    /**
     * Property initializers and init blocks run in declaration order. So the salt and header exist
     * before the password check, and the key is derived only after it passes.
     */
    class Writer(output: OutputStream, uid: String, password: String) {
        private val writer = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 8192)
        private val salt = CryptoCore.random(16)
        private val header = obj(
            "format" to "JVRight-history", "version" to 1, "user" to uid,
            "salt" to CryptoCore.b64(salt), "iterations" to 600_000).toString()

        init {
            require(password.length >= 12) { "Пароль должен содержать минимум 12 символов" }
        }

        private val key = CryptoCore.backupKey(password, salt)
        private var index = 0

        init {
            // The header is written on construction, before any record.
            writer.write(header); writer.write("\n")
        }

        fun record(value: JsonObject) {
            val iv = CryptoCore.random(12)
            val raw = value.toString().toByteArray(Charsets.UTF_8)
            val aad = (header + ":" + index).toByteArray(Charsets.UTF_8)
            val encrypted = CryptoCore.aes(Cipher.ENCRYPT_MODE, key, iv, raw, aad)
            // The post-increment gives the first record i=0.
            writer.write(obj("i" to index++, "iv" to CryptoCore.b64(iv),
                "data" to CryptoCore.b64(encrypted)).toString())
            writer.write("\n")
        }

        fun finish() {
            // Here "records" equals the count already written, which matches the check in read().
            // The writer is flushed but not closed.
            record(obj("kind" to "end", "records" to index)); writer.flush()
        }
    }
}
