/*
 * Creates a server with a fresh random key whose hash alone is sent, stores the key locally, syncs
 * the vault, then shows and starts the new server.
 */
package tech.talroria.jvright

internal suspend fun NativeActivity.createServerStep(name: String) {
    val key = CryptoCore.url(CryptoCore.random(32))
    val created = app.api.request("/api/servers", obj(
        "name" to name,
        "media_key_hash" to CryptoCore.hash(key.toByteArray()),
        "adult_only" to false)).asJsonObject
    app.store.put("media:${app.uid()}:${created.s("id")}", key)
    app.vault.sync()
    railServers.add(created)
    renderRail()
    app.serverId = created.s("id")
    ServerStarter(this)()
}
