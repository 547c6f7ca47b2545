package tech.talroria.jvright

import com.google.gson.JsonObject
import javax.crypto.Cipher

/**
 * Decrypting must use the same user string, because it is part of the associated data.
 */
internal fun encryptVault(key: ByteArray, iv: ByteArray, merged: JsonObject, user: String): ByteArray {
    val vaultBytes = CryptoCore.json.toJson(merged).toByteArray(Charsets.UTF_8)
    // The vault label and user name are bound to the ciphertext as associated data
    return CryptoCore.aes(Cipher.ENCRYPT_MODE, key, iv, vaultBytes, "JVRight vault v1:$user".toByteArray(Charsets.UTF_8))
}
