/*
 * Joins a server by invitation code and fetches its record; a matching key is stored, the vault
 * synced and the server started, while a missing key only selects and checks the server with a
 * notice.
 */
package tech.talroria.jvright

internal suspend fun NativeActivity.consumeInvitationStep(code: String, key: String?, sid: String) {
    val joined = app.api.request("/api/join", obj("code" to code)).asJsonObject
    val serverId = joined.s("id")
    val server = app.api.request("/api/servers/$serverId").asJsonObject
    if (key != null) {
        // The key must belong to the joined server and match its stored hash.
        require(sid == serverId && key.matches(Regex("[A-Za-z0-9_-]{43}")) &&
            CryptoCore.hash(key.toByteArray()) == server.s("media_key_hash")) { "Ключ приглашения не совпадает с сервером" }
        // A failed check above throws first, so nothing is stored; the key is kept under the user
        // and server id.
        app.store.put("media:${app.uid()}:$serverId", key)
        app.vault.sync()
        app.serverId = serverId
        startServer(this)
    } else {
        app.serverId = serverId
        checkServer()
        notice("Для голоса нужна полная ссылка с ключом. Попросите её у владельца")
    }
}
