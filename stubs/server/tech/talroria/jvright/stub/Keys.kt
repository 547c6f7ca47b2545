// Replacement of the JVRight API for this host, in memory: the account's text identity and key
// vault.
package tech.talroria.jvright.stub

import java.util.Base64

/** {fingerprint, public_key, signing_key} of the account's text identity, or null without one. */
fun identityJson(account: Account) = account.publicKey?.let { jo("fingerprint" to fingerprint(it, account.signingKey!!), "public_key" to it, "signing_key" to account.signingKey) }
/** The app's CryptoCore.fingerprint: SHA-256 hex of both decoded keys. */
fun fingerprint(publicKey: String, signingKey: String) = Base64.getDecoder().let { sha256(it.decode(publicKey) + it.decode(signingKey)) }

private fun base64(value: String) = value.isNotEmpty() && runCatching { Base64.getDecoder().decode(value) }.isSuccess

internal fun StubServer.installKeys() {
    get("/api/text-identity") { identityJson(user) }
    post("/api/text-identity") {
        val publicKey = body.str("public_key")
        val signingKey = body.str("signing_key")
        ensure(base64(publicKey) && base64(signingKey), 422, "Некорректный ключ")
        // Only the same key may be sent again once the account has one.
        user.publicKey?.let { ensure(fingerprint(it, user.signingKey!!) == fingerprint(publicKey, signingKey), 409, "У аккаунта уже есть другой ключ") }
        user.publicKey = publicKey
        user.signingKey = signingKey
        identityJson(user)
    }
    get("/api/key-vault") { user.vault }
    post("/api/key-vault") {
        val revision = user.vault?.get("revision")?.asInt ?: 0
        ensure(runCatching { body.get("revision").asInt }.getOrNull() == revision, 409, "Копия ключей изменилась на другом устройстве")
        ensure(listOf("salt", "iv", "ciphertext").all { base64(body.str(it)) }, 422, "Некорректная копия ключей")
        user.vault = jo("salt" to body.str("salt"), "iv" to body.str("iv"), "ciphertext" to body.str("ciphertext"), "revision" to revision + 1, "updated_at" to now())
        user.vault
    }
    get("/api/key-vault/servers") { serversOf(uid).map { jo("id" to it.id, "name" to it.name, "media_key_hash" to it.mediaKeyHash) } }
}
