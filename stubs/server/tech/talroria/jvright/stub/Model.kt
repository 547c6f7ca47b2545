// Replacement of the JVRight API for this host, in memory: the shared model (accounts, sessions,
// friends, blocks, servers with members and channels, mail, device links, updates).
package tech.talroria.jvright.stub

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

fun newId(): String = UUID.randomUUID().toString().replace("-", "")
fun now(): Long = System.currentTimeMillis()
fun token(bytes: Int = 32): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(SecureRandom()::nextBytes))
/** Lowercase hex SHA-256, the format of the app's CryptoCore.hash. */
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class Account(val id: String, var username: String, var displayName: String, var email: String, var password: String, var birthDate: String, var consent: Int) {
    val createdAt = now()
    var avatar = ""
    var plus = false
    /** Text identity (base64 keys), null until the first device sets it. */
    var publicKey: String? = null
    var signingKey: String? = null
    /** Key vault {salt, iv, ciphertext, revision}, null until the first upload. */
    var vault: JsonObject? = null
    /** How other people see this account. */
    fun person() = jo("id" to id, "username" to username, "display_name" to displayName, "avatar" to avatar)
    fun me() = person().apply { addProperty("email", email); addProperty("birth_date", birthDate); addProperty("consent_version", consent.toString()); addProperty("created_at", createdAt) }
}

class Session(val token: String, val user: String, var expires: Long)

class Channel(val id: String, val server: String, var name: String, val kind: String) {
    fun json() = jo("id" to id, "server_id" to server, "name" to name, "kind" to kind)
}

class Server(val id: String, var name: String, val owner: String, val mediaKeyHash: String, val adultOnly: Boolean) {
    val members = linkedSetOf(owner)
    val channels = mutableListOf<Channel>()
    var invite = token(12)
}

class Mail(val to: String, val subject: String, val body: String, val at: Long = now())

/** A registration waiting for its e-mail link; cookie is the jvright_registration value. */
class Registration(val cookie: String, var token: String, val username: String, val displayName: String, val email: String, val password: String, val birthDate: String, val consent: Int, var expires: Long)

class DeviceLink(val id: String, val secret: String, val publicKey: String, val label: String, val expires: Long) {
    var user: String? = null
    var envelope: JsonObject? = null
    var claimHash = ""
    var claimed = false
}

open class Model {
    val lock = Any()
    var legalVersion = 1
    val accounts = LinkedHashMap<String, Account>()
    val sessions = HashMap<String, Session>()
    /** Friend pairs as two-element sets. */
    val friends = HashSet<Set<String>>()
    /** Pending friend requests (from, to) -> created_at. */
    val requests = LinkedHashMap<Pair<String, String>, Long>()
    /** (blocker, blocked). */
    val blocks = LinkedHashSet<Pair<String, String>>()
    val reports = mutableListOf<JsonObject>()
    val deletions = mutableListOf<JsonObject>()
    val servers = LinkedHashMap<String, Server>()
    val registrations = mutableListOf<Registration>()
    /** Recovery token -> (account id, expiry). */
    val resets = HashMap<String, Pair<String, Long>>()
    val outbox = mutableListOf<Mail>()
    val deviceLinks = HashMap<String, DeviceLink>()
    /** Raw update manifest JSON (null until published) and downloadable files by name. */
    var updateManifest: String? = null
    val downloads = HashMap<String, ByteArray>()
    /** Run when a blocks b; each returns true when any media between them is disconnected. */
    val blockListeners = mutableListOf<(String, String) -> Boolean>()

    fun account(id: String): Account? = accounts[id]
    fun byLogin(login: String): Account? = login.trim().lowercase().let { l -> accounts.values.firstOrNull { it.username.lowercase() == l || it.email.lowercase() == l } }
    fun areFriends(a: String, b: String) = setOf(a, b) in friends
    /** True when either blocked the other. */
    fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks
    fun serversOf(uid: String) = servers.values.filter { uid in it.members }
    fun channel(id: String): Channel? = servers.values.firstNotNullOfOrNull { s -> s.channels.firstOrNull { it.id == id } }

    fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also(SecureRandom()::nextBytes)): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key)
    }
    fun checkPassword(hash: String, password: String): Boolean =
        MessageDigest.isEqual(hashPassword(password, Base64.getDecoder().decode(hash.substringBefore(':'))).toByteArray(), hash.toByteArray())

    fun startSession(uid: String): Session = Session(token(), uid, now() + 30L * 24 * 3600 * 1000).also { sessions[it.token] = it }
    fun mail(to: String, subject: String, body: String) { outbox += Mail(to, subject, body) }
    fun serverJson(s: Server) = jo("id" to s.id, "name" to s.name, "owner_id" to s.owner, "media_key_hash" to s.mediaKeyHash,
        "adult_only" to s.adultOnly, "channels" to s.channels.map { it.json() }, "members" to s.members.mapNotNull { accounts[it]?.person() })
}
