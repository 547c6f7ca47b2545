/*
 * Seals one message and its attachment into a backup blob and opens it again. key derives the
 * master key from the identity's signing key. write emits the message JSON as record 0 and then
 * the attachment in chunk-sized records. read must be given the same uid, id and record order: it
 * decrypts record 0 as the message, streams the rest to the output and checks the total.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * One encrypted blob per message in the cloud copy: records of 4-byte length, 12-byte IV and
 * AES-GCM ciphertext, the first holding the message JSON, the rest its attachment bytes. Each
 * record's associated data binds the account, the message id and the record's position.
 */
object CloudBackupCore {
    /** HMAC-SHA256 under the chat identity's signing key, so every device with the account's key derives the same key. */
    fun key(identity: JsonObject, uid: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        // The identity's ec d value, decoded by CryptoCore.unurl, is the HMAC key. The label
        // includes the uid, so each uid gets a different key from the same identity.
        init(SecretKeySpec(CryptoCore.unurl(identity.getAsJsonObject("ec").s("d")), "HmacSHA256"))
        doFinal("JVRight cloud v1:$uid".toByteArray(Charsets.UTF_8))
    }

    fun write(output: OutputStream, uid: String, master: ByteArray, message: JsonObject, attachment: InputStream?) {
        val out = DataOutputStream(output)
        var index = 0
        fun record(plain: ByteArray) {
            val iv = CryptoCore.random(12)
            // index++ runs after the string is built, so the message is bound to position 0 and
            // chunks to 1, 2 and so on. A record that is reordered or moved to another message
            // fails to decrypt.
            val sealed = CryptoCore.aes(Cipher.ENCRYPT_MODE, master, iv, plain, "$uid:${message.s("id")}:${index++}".toByteArray(Charsets.UTF_8))
            out.writeInt(sealed.size); out.write(iv); out.write(sealed)
        }
        record(message.toString().toByteArray(Charsets.UTF_8))
        val buffer = ByteArray(HistoryArchiveCore.CHUNK)
        // A null attachment writes only the message record. Zero-byte reads are skipped, so no
        // empty record is sealed.
        while (attachment != null) {
            val read = attachment.read(buffer)
            if (read < 0) break
            if (read > 0) record(buffer.copyOf(read))
        }
        out.flush()
    }

    /** Writes the attachment bytes to output and returns the message; a blob cut short fails the size check. */
    fun read(input: InputStream, uid: String, id: String, master: ByteArray, output: OutputStream): JsonObject {
        val data = DataInputStream(input)
        var index = 0
        fun record(): ByteArray? {
            val length = try { data.readInt() } catch (_: EOFException) { return null }
            // The sealed length includes the 16-byte GCM tag, so 16 means empty plaintext. The
            // upper bound keeps a corrupt length from allocating a huge array.
            require(length in 16..2 * 1024 * 1024) { "Копия сообщения повреждена" }
            val iv = ByteArray(12).also(data::readFully)
            val sealed = ByteArray(length).also(data::readFully)
            return CryptoCore.aes(Cipher.DECRYPT_MODE, master, iv, sealed, "$uid:$id:${index++}".toByteArray(Charsets.UTF_8))
        }
        val message = CryptoCore.parse(String(record() ?: error("Копия сообщения пуста"), Charsets.UTF_8))
        var total = 0L
        while (true) {
            val block = record() ?: break
            output.write(block)
            total += block.size
        }
        // A missing or JSON-null attachment expects 0 bytes. A blob that stops early passes
        // authentication but fails this sum.
        val size = message.get("attachment")?.takeUnless { it.isJsonNull }?.asJsonObject?.get("size")?.asLong ?: 0L
        require(total == size) { "Копия сообщения повреждена" }
        return message
    }
}
