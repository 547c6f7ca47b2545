/*
 * Builds and uses a user identity made of an RSA-3072 key pair for wrapping message keys and a
 * P-256 key pair for signing, held in a JsonObject with Base64 X.509 public keys and JWK-style
 * private parts. encrypt seals a JSON payload with a fresh AES-GCM key, wraps that key for each
 * member whose fingerprint matches, and signs the whole envelope; decrypt checks context and
 * signature before it unwraps and opens the payload. backup and restore protect an identity with a
 * password-derived AES key, and restore re-checks the keys through validateIdentity. directPublic
 * and directKey derive a shared call key from ECDH key pairs.
 */
package tech.talroria.jvright

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPrivateCrtKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

object CryptoCore {
    /**
     * HTML escaping is off, so characters such as = and < are written as they are; signatures are
     * made and checked over this instance's exact output, so both sides must serialize with it.
     */
    val json: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun parse(s: String): JsonObject = JsonParser.parseString(s).asJsonObject
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
    fun url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun unurl(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
    fun random(n: Int) = ByteArray(n).also(SecureRandom()::nextBytes)

    /**
     * Gives 64 lowercase hex characters; Java's formatter maps a negative Byte to its unsigned
     * value, so -1 prints as ff.
     */
    fun hash(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * SHA-256 over the decoded RSA public key bytes followed by the EC public key bytes, so a
     * change to either key changes the print; encrypt computes members' prints the same way.
     */
    fun fingerprint(p: JsonObject): String =
        hash(unb64(p.s("public_key")) + unb64(p.s("signing_key")))

    /**
     * Curve parameters are needed to rebuild keys from bare numbers in ecPrivate and directKey.
     */
    fun ecParameters(): ECParameterSpec =
        AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec("secp256r1"))
            getParameterSpec(ECParameterSpec::class.java)
        }

    fun ecPair(): KeyPair = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"))
        generateKeyPair()
    }

    /**
     * Keeps the low size bytes and left-pads with zeros. A 32-byte value whose top bit is set
     * comes out of toByteArray as 33 bytes with a leading 0x00, which takeLast drops; a 31-byte
     * value gets one 0x00 in front.
     */
    fun fixed(n: BigInteger, size: Int = 32): ByteArray {
        val raw = n.toByteArray().takeLast(size).toByteArray()
        return ByteArray(size - raw.size) + raw
    }

    // Unsigned big-endian form: leading zero bytes are dropped
    private fun number(value: BigInteger): String {
        // Example: a modulus with its top bit set gets a 0x00 sign byte from toByteArray, and that
        // byte is removed here. Zero yields an empty array and an empty string.
        val bytes = value.toByteArray()
        var foundNonZero = false
        val raw = bytes.asList().mapNotNull { byte ->
            if (foundNonZero) {
                byte
            } else if (byte.toInt() != 0) {
                foundNonZero = true
                byte
            } else {
                null
            }
        }.toByteArray()
        return url(raw)
    }

    /**
     * Signum 1 reads the bytes as positive, so a high first bit does not make the number negative.
     */
    private fun integer(jwk: JsonObject, name: String): BigInteger =
        BigInteger(1, unurl(jwk.s(name)))

    /**
     * The result holds private key material: the rsa and ec objects carry the private parts, while
     * public_key and signing_key carry the public keys that fingerprint hashes.
     */
    fun createIdentity(user: String): JsonObject {
        val rsaPair = KeyPairGenerator.getInstance("RSA").run {
            initialize(3072)
            generateKeyPair()
        }
        val ecKeyPair = ecPair()
        val rsa = rsaPair.private as RSAPrivateCrtKey
        val ec = ecKeyPair.private as ECPrivateKey
        val ecPublic = ecKeyPair.public as ECPublicKey
        return obj(
            "user" to user,
            "public_key" to b64(rsaPair.public.encoded),
            "signing_key" to b64(ecKeyPair.public.encoded),
        ).also {
            // All CRT members are stored so that rsaPrivate can rebuild an RSAPrivateCrtKeySpec.
            it.add("rsa", obj(
                "kty" to "RSA", "alg" to "RSA-OAEP-256", "ext" to true,
                "n" to number(rsa.modulus), "e" to number(rsa.publicExponent),
                "d" to number(rsa.privateExponent), "p" to number(rsa.primeP),
                "q" to number(rsa.primeQ), "dp" to number(rsa.primeExponentP),
                "dq" to number(rsa.primeExponentQ), "qi" to number(rsa.crtCoefficient),
            ).apply { add("key_ops", json.toJsonTree(listOf("decrypt"))) })
            // Coordinates and the private scalar are padded to 32 bytes, the fixed P-256 length a
            // JWK uses.
            it.add("ec", obj(
                "kty" to "EC", "crv" to "P-256", "ext" to true,
                "x" to url(fixed(ecPublic.w.affineX)), "y" to url(fixed(ecPublic.w.affineY)),
                "d" to url(fixed(ec.s)),
            ).apply { add("key_ops", json.toJsonTree(listOf("sign"))) })
        }
    }

    fun rsaPrivate(identity: JsonObject): PrivateKey {
        val jwk = identity.getAsJsonObject("rsa")
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePrivate(RSAPrivateCrtKeySpec(
            integer(jwk, "n"), integer(jwk, "e"), integer(jwk, "d"), integer(jwk, "p"),
            integer(jwk, "q"), integer(jwk, "dp"), integer(jwk, "dq"), integer(jwk, "qi"),
        ))
    }

    /**
     * Only d is read; the curve comes from ecParameters.
     */
    fun ecPrivate(identity: JsonObject): PrivateKey {
        val keyFactory = KeyFactory.getInstance("EC")
        val jwk = identity.getAsJsonObject("ec")
        return keyFactory.generatePrivate(
            ECPrivateKeySpec(integer(jwk, "d"), ecParameters())
        )
    }

    /**
     * Passing oaep sets SHA-256 for both the digest and MGF1, which matches the RSA-OAEP-256 named
     * in the JWK.
     */
    private fun rsa(mode: Int, key: Key, value: ByteArray): ByteArray =
        Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(mode, key, oaep)
            doFinal(value)
        }

    /**
     * On encrypt a 128-bit tag is appended to the output; on decrypt a wrong key, iv or aad, or
     * changed bytes, makes doFinal throw instead of returning data. Every caller here draws a
     * fresh 12-byte iv for each encryption.
     */
    fun aes(mode: Int, key: ByteArray, iv: ByteArray, bytes: ByteArray, aad: ByteArray? = null): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            if (aad != null) updateAAD(aad)
            doFinal(bytes)
        }

    // DER-encoded ECDSA signature to raw r || s
    fun p1363(der: ByteArray): ByteArray {
        // Expected layout: 0x30, one length byte, 0x02, r length, r, 0x02, s length, s. Offset 3
        // is r's length, and skipping rLength + 1 steps over r and the 0x02 of s. Single-byte
        // lengths hold within the 72-byte limit.
        require(der.size in 8..72 && der[0] == 0x30.toByte())
        var offset = 3
        val rLength = der[offset++].toInt() and 0xff
        val r = der.copyOfRange(offset, offset + rLength)
        offset += rLength + 1
        val sLength = der[offset++].toInt() and 0xff
        val s = der.copyOfRange(offset, offset + sLength)
        // r and s may be 33 bytes with a sign byte, or shorter; fixed makes each exactly 32,
        // giving 64 bytes.
        return fixed(BigInteger(1, r)) + fixed(BigInteger(1, s))
    }

    // Raw r || s to DER-encoded ECDSA signature
    fun der(raw: ByteArray): ByteArray {
        require(raw.size == 64)
        // toByteArray adds a 0x00 when the top bit is set, as a DER INTEGER needs. The sequence
        // length is r, s and their two 2-byte headers, at most 70, so one length byte fits.
        val r = BigInteger(1, raw.copyOfRange(0, 32)).toByteArray()
        val s = BigInteger(1, raw.copyOfRange(32, 64)).toByteArray()
        return byteArrayOf(0x30, (r.size + s.size + 4).toByte(), 0x02, r.size.toByte()) +
            r + byteArrayOf(0x02, s.size.toByte()) + s
    }

    fun encrypt(identity: JsonObject, channel: String, payload: JsonObject, members: JsonArray, trust: (String, String) -> Unit): String {
        val key = random(32)
        val iv = random(12)
        val sender = identity.s("user")
        // The key and iv are fresh for each call. The AAD ties the ciphertext to channel and
        // sender, so decrypt with another channel or author fails the GCM check.
        val outer = obj(
            "v" to 1, "channel" to channel, "sender" to sender,
            "public_key" to identity.s("public_key"),
            "signing_key" to identity.s("signing_key"),
            "iv" to b64(iv),
            "ciphertext" to b64(aes(Cipher.ENCRYPT_MODE, key, iv,
                json.toJson(payload).toByteArray(), "$channel:$sender".toByteArray())),
        )
        val keys = JsonObject()
        // Members with an empty key are skipped. For the others the print is recomputed and must
        // equal the listed fingerprint before trust is called and the message key is wrapped under
        // their RSA key.
        for (memberElement in members) {
            val member = memberElement.asJsonObject
            if (member.s("key").isEmpty()) continue
            val print = hash(unb64(member.s("key")) +
                unb64(member.s("signing_key")))
            require(print == member.s("fingerprint")) { "Некорректный ключ участника" }
            trust(member.s("id"), print)
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(
                    unb64(member.s("key"))))
            keys.add(member.s("id"), obj(
                "fingerprint" to print,
                "wrapped" to b64(rsa(Cipher.ENCRYPT_MODE, publicKey, key)),
            ))
        }
        // decrypt looks up the reader's own entry, so without this the sender could not open their
        // own message.
        require(keys.has(sender)) { "Ваш ключ отсутствует в списке участников" }
        outer.add("keys", keys)
        // The signature covers the serialized envelope, keys included, taken before the signature
        // field is added, and is stored as raw r||s.
        outer.addProperty("signature", b64(Signature.getInstance("SHA256withECDSA").run {
            initSign(ecPrivate(identity)); update(json.toJson(outer).toByteArray()); p1363(sign())
        }))
        return "jve1:${json.toJson(outer)}"
    }

    fun decrypt(identity: JsonObject, channel: String, author: String, body: String, trust: (String, String) -> Unit): JsonObject {
        require(body.startsWith("jve1:"))
        // Removing signature first gives back the object as it was signed; re-serializing matches
        // because JsonObject keeps the parsed field order.
        val outer = parse(body.substring(5))
        val signature = unb64(outer.remove("signature").asString)
        require(outer.get("v").asInt == 1 && outer.s("channel") == channel && outer.s("sender") == author) {
            "Контекст сообщения не совпадает"
        }
        // The key is taken from the message itself, and trust receives the author and fingerprint
        // only after verification succeeds.
        val senderKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(unb64(outer.s("signing_key"))))
        require(Signature.getInstance("SHA256withECDSA").run {
            initVerify(senderKey); update(json.toJson(outer).toByteArray()); verify(der(signature))
        }) { "Подпись сообщения не совпадает" }
        trust(author, fingerprint(outer))
        // Entries are keyed by member id and looked up by this identity's user value, so the two
        // must be the same string.
        val wrapped = outer.getAsJsonObject("keys").get(identity.s("user"))?.asJsonObject
            ?: error("Сообщение отправлено до подключения вашего ключа")
        val key = rsa(Cipher.DECRYPT_MODE, rsaPrivate(identity), unb64(wrapped.s("wrapped")))
        return parse(String(aes(Cipher.DECRYPT_MODE, key, unb64(outer.s("iv")),
            unb64(outer.s("ciphertext")), "$channel:$author".toByteArray())))
    }

    /**
     * 600000 iterations of PBKDF2; the 256-bit result is used directly as the AES key.
     */
    fun backupKey(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 600_000, 256)).encoded

    fun backup(identity: JsonObject, password: String): String {
        require(password.length >= 12) { "Пароль копии: минимум 12 символов" }
        // Fresh salt and iv make each backup differ even with the same password. No AAD is used.
        val salt = random(16); val iv = random(12)
        return json.toJson(obj(
            "v" to 1, "salt" to b64(salt), "iv" to b64(iv),
            "ciphertext" to b64(aes(Cipher.ENCRYPT_MODE, backupKey(password, salt), iv,
                json.toJson(identity).toByteArray())),
        ))
    }

    fun restore(backup: String, password: String, user: String): JsonObject {
        // Size is capped before parsing. A wrong password shows up as a GCM tag failure thrown by
        // aes.
        require(backup.length <= 16_000); val outer = parse(backup)
        require(outer.get("v").asInt == 1)
        val identity = parse(String(aes(Cipher.DECRYPT_MODE,
            backupKey(password, unb64(outer.s("salt"))),
            unb64(outer.s("iv")), unb64(outer.s("ciphertext")))))
        require(identity.s("user") == user) { "Копия принадлежит другому аккаунту" }
        return validateIdentity(identity)
    }

    fun validateIdentity(identity: JsonObject): JsonObject {
        // A random probe is round-tripped: RSA-encrypted with public_key it must decrypt back
        // under the private JWK, and signed by the EC private key it must verify with signing_key.
        // Any mismatch throws; otherwise the same object is returned.
        val probe = random(32)
        val rsaPublic = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(unb64(identity.s("public_key"))))
        require(rsa(Cipher.DECRYPT_MODE, rsaPrivate(identity),
            rsa(Cipher.ENCRYPT_MODE, rsaPublic, probe)).contentEquals(probe))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(ecPrivate(identity)); update(probe); sign()
        }
        val signingPublic = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(unb64(identity.s("signing_key"))))
        require(Signature.getInstance("SHA256withECDSA").run {
            initVerify(signingPublic); update(probe); verify(signature)
        })
        return identity
    }

    /**
     * Uncompressed point: 0x04 then 32-byte x and y, 65 bytes, base64url.
     */
    fun directPublic(pair: KeyPair): String = url(byteArrayOf(4) +
        fixed((pair.public as ECPublicKey).w.affineX) +
        fixed((pair.public as ECPublicKey).w.affineY))

    fun directKey(pair: KeyPair, peer: String, callId: String): String {
        val bytes = unurl(peer)
        // peer must be a 65-byte uncompressed point as made by directPublic. The ECDH secret goes
        // through HMAC keyed with callId, then HMAC of a fixed label plus byte 0x01 under that
        // result, shaped like HKDF extract and one expand block. Both sides get the same 32-byte
        // key only with the same callId.
        require(bytes.size == 65 && bytes[0] == 4.toByte())
        val peerKey = KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(
                ECPoint(BigInteger(1, bytes.copyOfRange(1, 33)), BigInteger(1, bytes.copyOfRange(33, 65))),
                ecParameters(),
            )
        )
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(pair.private); doPhase(peerKey, true); generateSecret()
        }
        val root = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(callId.toByteArray(), "HmacSHA256"))
            doFinal(shared)
        }
        return url(Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(root, "HmacSHA256"))
            doFinal("JVRight direct call v1".toByteArray() + byteArrayOf(1))
        })
    }

    /**
     * Set up with the object, before any call to rsa can use it.
     */
    private val oaep = OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT,
    )
}
