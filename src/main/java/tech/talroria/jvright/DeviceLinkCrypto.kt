/*
 * Encrypts a JSON payload to the public key in a pairing link and decrypts it on the receiving
 * side. parse yields the link's id and key. seal uses a fresh key pair, derives a shared key with
 * key, and binds the id and both public keys through aad. open repeats the derivation with the
 * receiver's pair. Derived keys and plaintext bytes are zeroed once used.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

import java.math.BigInteger
import java.net.URI
import java.security.KeyFactory
import java.security.KeyPair
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DeviceLinkCrypto {
    data class Link(val id: String, val publicKey: String)

    fun parse(value: String): Link {
        require(value.length <= 2048) { "Некорректная ссылка подключения" }
        val uri = URI(value)
        require(uri.scheme == "https" && uri.rawAuthority == "pairing.example" && uri.rawPath in listOf("/app", "/app/") && uri.rawQuery == null) {
            "Нужна ссылка подключения JVRight"
        }
        /**
         * The fragment must be exactly pair=<32 lowercase hex>.<87 URL-safe chars>; 87 unpadded
         * base64url characters hold 65 bytes, the size of the uncompressed EC point that key
         * expects.
         */
        val match = Regex("pair=([a-f0-9]{32})\\.([A-Za-z0-9_-]{87})").matchEntire(uri.rawFragment.orEmpty()) ?: error("Некорректная ссылка подключения")
        return Link(match.groupValues[1], match.groupValues[2])
    }

    private fun key(pair: KeyPair, peer: String, id: String): ByteArray {
        require(id.matches(Regex("[a-f0-9]{32}")) && peer.matches(Regex("[A-Za-z0-9_-]{87}")))
        val bytes = CryptoCore.unurl(peer)
        // Accepts only a 65-byte point starting with 0x04 whose re-encoding gives back the same
        // string; bytes 1..32 become X and 33..64 become Y, read on the curve of the caller's own
        // key.
        require(bytes.size == 65 && bytes[0] == 4.toByte() && CryptoCore.url(bytes) == peer)
        val spec = (pair.public as ECPublicKey).params
        val point = ECPoint(BigInteger(1, bytes.copyOfRange(1, 33)), BigInteger(1, bytes.copyOfRange(33, 65)))
        val other = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, spec))
        fun hmac(key: ByteArray, data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
        return KeyAgreement.getInstance("ECDH").run {
            init(pair.private)
            doPhase(other, true)
            val secret = generateSecret()
            // Two HMAC-SHA256 steps in the shape of HKDF extract plus one expand block: the
            // id-salted shared secret gives root, and root over the label plus 0x01 gives the
            // 32-byte key; both intermediates are wiped even if the second step throws.
            val root = hmac("device-link:$id".toByteArray(), secret)
            try {
                hmac(root, "JVRight device link v1".toByteArray() + byteArrayOf(1))
            } finally {
                secret.fill(0)
                root.fill(0)
            }
        }
    }

    /**
     * open must rebuild the same bytes from the link and the envelope's public_key, with recipient
     * before sender.
     */
    private fun aad(id: String, recipient: String, sender: String) = "JVRight device link v1:$id:$recipient:$sender".toByteArray()

    fun seal(link: Link, payload: JsonObject): JsonObject {
        val pair = CryptoCore.ecPair()
        val sender = CryptoCore.directPublic(pair)
        val key = key(pair, link.publicKey, link.id)
        val iv = CryptoCore.random(12)
        val raw = payload.toString().toByteArray()
        try {
            // Checked inside try, so the plaintext copy and the key are still wiped when the
            // payload is rejected.
            require(raw.size <= 190_000) { "Слишком много данных для подключения" }
            return obj(
                "public_key" to sender,
                "iv" to CryptoCore.b64(iv),
                "ciphertext" to CryptoCore.b64(CryptoCore.aes(Cipher.ENCRYPT_MODE, key, iv, raw, aad(link.id, link.publicKey, sender))),
            )
        } finally {
            raw.fill(0)
            key.fill(0)
        }
    }

    fun open(link: Link, pair: KeyPair, envelope: JsonObject): JsonObject {
        require(CryptoCore.directPublic(pair) == link.publicKey)
        val iv = CryptoCore.unb64(envelope.s("iv"))
        val encrypted = CryptoCore.unb64(envelope.s("ciphertext"))
        // Sizes are checked before any key agreement, so malformed envelopes fail before the ECDH
        // step.
        require(iv.size == 12 && encrypted.size in 17..196_608)
        val key = key(pair, envelope.s("public_key"), link.id)
        return try {
            val raw = CryptoCore.aes(Cipher.DECRYPT_MODE, key, iv, encrypted, aad(link.id, link.publicKey, envelope.s("public_key")))
            try {
                CryptoCore.parse(String(raw))
            } finally {
                raw.fill(0)
            }
        } finally {
            key.fill(0)
        }
    }

    /**
     * Two devices holding the same link compute the same 8 uppercase characters.
     */
    fun check(link: Link) = CryptoCore.hash("${link.id}:${link.publicKey}".toByteArray()).take(8).uppercase()
}
