/*
 * Holds the app-wide services and per-session state, plus small helpers to build and read Gson
 * objects. On start it creates the secure store and API, then runs a loop that syncs the signed-in
 * user's history every ten seconds. The device identity key is read and changed only under one
 * mutex. identity() serves a per-user cache, or loads or creates the key, checks it against the
 * server's fingerprint, publishes its public parts and pins the fingerprint. The import methods
 * install a restored or linked key only after the same checks.
 */
package tech.talroria.jvright

import android.app.Application
import androidx.work.Configuration
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.security.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

const val ORIGIN = "https://app.example"

/** A JSON object from name-value pairs: strings, numbers, booleans, JSON elements or null. */
fun obj(vararg values: Pair<String, Any?>): JsonObject = JsonObject().apply {
    // JsonElement values are added as they are; anything else goes through Gson's toJsonTree, so a
    // null value becomes JSON null.
    values.forEach { (name, value) -> add(name, value as? JsonElement ?: CryptoCore.json.toJsonTree(value)) }
}

/** The string member, or "" when it is missing or null. */
fun JsonObject.s(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

/** The boolean member, or false when it is missing or null. */
fun JsonObject.b(name: String): Boolean = get(name)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

class NativeApp : Application(), Configuration.Provider {
    lateinit var store: SecureStore
    lateinit var api: NativeApi
    val vault by lazy { AccountVault(this) }
    val history by lazy { NativeHistory(this) }
    val historyCloud by lazy { HistoryCloud(this) }
    val messageNotices by lazy { MessageNotices(this) }
    internal val incomingCalls by lazy { IncomingCalls(this) }
    internal val directTelecom by lazy { DirectTelecom(this) }
    val recordings by lazy { RecordingFiles(this) }
    private val identityLock = Mutex()
    /**
     * Guarded by identityLock and tagged with its "user" member, so a cached key is never served
     * after a switch to another account.
     */
    private var cachedIdentity: JsonObject? = null
    var me: JsonObject? = null
    var serverId: String? = null
    var call: CallService? = null
    var pendingDirectPair: KeyPair? = null
    var ringingId: String? = null
    var speakersMuted: Boolean = false
    var callNotice: String = ""
    var pendingInvite: String? = null
    var recordingNotice = ""
    var directVideoRequested = false
    /**
     * SupervisorJob keeps one failed child, such as a cloud sync, from cancelling the sync loop or
     * other coroutines.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        store = SecureStore(this)
        api = NativeApi(store, history = history)
        // Every 10 seconds sync the signed-in user's history, then the cloud copy.
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first sync runs ten seconds after start.
                delay(10_000)
                // With no signed-in user, this round is skipped.
                val id = me?.s("id") ?: continue
                // Sync failures are swallowed so the loop keeps running.
                runCatching { history.sync(id, NativeApi(store, id, history)) }
                // Runs as its own coroutine, so the loop does not wait for it; a slow cloud sync
                // can overlap the next round.
                scope.launch { historyCloud.sync(id) }
            }
        }
    }
    /** WorkManager starts on first use with this configuration (the manifest has no initializer). */
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    fun showRecordingNotice() { recordings.notifyStatus(recordingNotice) }
    /**
     * Throws IllegalStateException when no one is signed in, so callers that need a user fail
     * early.
     */
    fun uid(): String = me?.s("id") ?: error("Войдите в аккаунт")
    fun mediaKey(server: String): String? = store.get("media:" + uid() + ":" + server)

    /**
     * Trust on first use: the first fingerprint seen for a contact is stored, the same one later
     * is a no-op, and a different one throws IllegalArgumentException.
     */
    fun trust(id: String, fingerprint: String) {
        val key = "trust:" + uid() + ":" + id
        val known = store.get(key)
        require(known == null || known == fingerprint) {
            "Ключ участника изменился. Отправка остановлена"
        }
        if (known == null) store.put(key, fingerprint)
    }

    suspend fun identity(): JsonObject = identityLock.withLock {
        val user = uid()
        // Returns from withLock with the cached key, skipping all network calls.
        cachedIdentity?.takeIf { it.s("user") == user }?.let { return@withLock it }
        val local = withContext(Dispatchers.IO) { store.get("identity:$user")?.let(CryptoCore::parse) }
        val remote = try { api.request("/api/text-identity") } catch (problem: IOException) {
            // Offline: fall back to the stored key only in history mode.
            if (local == null || store.get("history-mode:$user") != "true") throw problem
            return@withLock local
        }
        // With no local key, a new one is generated only if the server has none; otherwise the
        // device must be linked or restored.
        val active = local ?: run {
            if (!remote.isJsonNull) throw IllegalStateException(
                "Подключите это устройство по QR-коду с устройства, где чаты доступны, или откройте копию ключей паролем в профиле"
            )
            withContext(Dispatchers.Default) { CryptoCore.createIdentity(user) }
                .also { generated -> withContext(Dispatchers.IO) { store.put("identity:$user", CryptoCore.json.toJson(generated)) } }
        }
        val fingerprint = CryptoCore.fingerprint(active)
        if (!remote.isJsonNull) {
            require(remote.asJsonObject.s("fingerprint") == fingerprint) {
                "Ключ устройства не соответствует аккаунту"
            }
        }
        // Uploads the public and signing keys whenever the cache was empty.
        api.request("/api/text-identity", obj(
            "public_key" to active.s("public_key"),
            "signing_key" to active.s("signing_key")
        ))
        // Pins the user's own fingerprint, so a later key swap fails in trust().
        trust(user, fingerprint)
        active.also { cachedIdentity = it }
    }

    suspend fun importKey(text: String, password: String) {
        val user = uid()
        val restored = withContext(Dispatchers.Default) { CryptoCore.restore(text, password, user) }
        importLinkedIdentity(restored)
    }

    suspend fun importLinkedIdentity(identity: JsonObject) = identityLock.withLock {
        val user = uid()
        require(identity.s("user") == user) { "Ключ другого аккаунта" }
        withContext(Dispatchers.Default) { CryptoCore.validateIdentity(identity) }
        val remote = api.request("/api/text-identity")
        if (!remote.isJsonNull) require(remote.asJsonObject.s("fingerprint") == CryptoCore.fingerprint(identity)) {
            "Это не действующий ключ аккаунта"
        }
        // Each network call suspends, so the account is checked again before trusting and again
        // before storing.
        require(uid() == user) { "Аккаунт изменился" }
        trust(user, CryptoCore.fingerprint(identity))
        api.request("/api/text-identity", obj(
            "public_key" to identity.s("public_key"),
            "signing_key" to identity.s("signing_key")
        ))
        require(uid() == user) { "Аккаунт изменился" }
        // The key is saved locally only after the server has accepted its public parts.
        store.put("identity:$user", CryptoCore.json.toJson(identity))
        trust(user, CryptoCore.fingerprint(identity))
        cachedIdentity = identity
    }
}
