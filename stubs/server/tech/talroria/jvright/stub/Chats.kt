// Replacement of the JVRight API for this host, in memory: channel and direct chats (messages,
// sealed attachments, text keys, typing, reads), push devices and lookup, and the history sync.
package tech.talroria.jvright.stub

import com.google.gson.JsonObject
import java.net.URLDecoder
import java.util.WeakHashMap

/** One message; chat is "channel:<id>" or "direct:<a>:<b>" (ids sorted); seq stays 0 until it is published. */
internal class Msg(val id: String, val chat: String, val author: String, var body: String, val replyTo: String?, val nonce: String?, val callEvent: JsonObject? = null) {
    val createdAt = now()
    var seq = 0L
    var deletedSeq = 0L
    var pending = false
    var file: ByteArray? = null
    var fileName = ""
    /** Set when the server no longer keeps the content; push lookups then point at the device's copy. */
    var localReference = false
}

/** State of the chat, call, recording, push and cloud areas, one per StubServer. */
internal class ChatStore {
    val messages = LinkedHashMap<String, Msg>()
    var seq = 0L
    /** chat -> (user, client id) -> typing expiry. */
    val typing = HashMap<String, HashMap<Pair<String, String>, Long>>()
    /** chat -> user -> seen_at. */
    val reads = HashMap<String, HashMap<String, Long>>()
    val pushDevices = HashMap<String, LinkedHashSet<String>>()
    val calls = LinkedHashMap<String, DirectCall>()
    /** "channel:<id>" -> user -> last seen in the call, and when each room began. */
    val channelRooms = HashMap<String, HashMap<String, Long>>()
    val roomStarts = HashMap<String, Long>()
    val recordings = LinkedHashMap<String, RecordingRequest>()
    /** owner -> a base-plan recording limit other than 30 minutes (set by tests). */
    val recordingLimits = HashMap<String, Long>()
    val clouds = HashMap<String, Cloud>()
}

private val stores = WeakHashMap<StubServer, ChatStore>()
internal val StubServer.chatStore: ChatStore get() = synchronized(stores) { stores.getOrPut(this) { ChatStore() } }

internal const val FILE_BYTES = 25L shl 20
internal const val PLUS_FILE_BYTES = 250L shl 20

internal fun directKey(a: String, b: String) = "direct:" + listOf(a, b).sorted().joinToString(":")

/** Everyone who may read the chat. */
internal fun StubServer.chatMembers(chat: String): Collection<String> =
    if (chat.startsWith("channel:")) channel(chat.substringAfter(':'))?.let { servers[it.server]?.members }.orEmpty()
    else chat.split(':').drop(1)

/** Published, not deleted, in a chat of the user, and not written by someone the user blocked. */
internal fun StubServer.visible(m: Msg, uid: String) = m.seq > 0 && m.deletedSeq == 0L && uid in chatMembers(m.chat) && (uid to m.author) !in blocks

/** "channel:<id>" or "direct:<peer>" as the user sees the chat. */
internal fun chatLabel(chat: String, uid: String) = if (chat.startsWith("channel:")) chat else "direct:" + chat.split(':').drop(1).first { it != uid }

internal fun StubServer.publish(m: Msg) { m.pending = false; m.seq = ++chatStore.seq }

private fun StubServer.author(uid: String) = accounts[uid].let { jo("id" to uid, "display_name" to (it?.displayName ?: "Удалённый аккаунт"), "username" to (it?.username ?: "")) }

internal fun StubServer.messageJson(m: Msg): JsonObject = jo(
    "id" to m.id, "author" to author(m.author), "body" to m.body, "created_at" to m.createdAt,
    "attachment" to m.file?.let { jo("id" to m.id, "name" to m.fileName, "size" to it.size, "type" to "application/octet-stream") },
    "reply" to m.replyTo?.let { id ->
        val r = chatStore.messages[id]
        val who = author(r?.author ?: "").apply { remove("username") }
        if (r == null || r.deletedSeq > 0 || r.seq == 0L) jo("id" to id, "body" to "", "author" to who, "deleted" to true)
        else jo("id" to id, "body" to r.body, "author" to who)
    },
    "call_event" to m.callEvent,
)

/** The chat of /api/channels/{id}, /api/direct/{peer} or /api/chats/(channel|direct)/{id} for the signed-in user. */
internal fun Call.chatOf(kind: String, target: String): String =
    if (kind.contains("channel")) "channel:" + memberChannel(target).id
    else { ensure(target != uid && server.accounts.containsKey(target), 404, "Пользователь не найден"); directKey(uid, target) }

private fun Call.visibleMessage(id: String): Msg = server.chatStore.messages[id]?.takeIf { server.visible(it, uid) } ?: fail(404, "Сообщение не найдено")

private const val CHAT = "/api/(channels|direct|chats/channel|chats/direct)/{id}"

internal fun StubServer.installChats() {
    get("$CHAT/messages") {
        val chat = chatOf(this[0], this[1])
        chatStore.messages.values.filter { it.chat == chat && visible(it, uid) }.takeLast(500).map { messageJson(it) }
    }
    post("$CHAT/messages") {
        val chat = chatOf(this[0], this[1])
        if (chat.startsWith("direct:")) ensure(!blocked(uid, this[1]), 403, "Пользователь недоступен")
        val text = body.str("body")
        val pending = body.flag("attachment_pending")
        ensure(text.length <= 350_000, 422, "Сообщение слишком длинное")
        ensure(text.isNotBlank() || pending, 422, "Введите сообщение")
        val nonce = body.str("client_nonce").ifEmpty { null }
        chatStore.messages.values.firstOrNull { nonce != null && it.nonce == nonce && it.chat == chat && it.author == uid }?.let { return@post messageJson(it) }
        val reply = body.str("reply_to_id").ifEmpty { null }
        if (reply != null) ensure(chatStore.messages[reply]?.takeIf { it.chat == chat && visible(it, uid) } != null, 404, "Сообщение для ответа не найдено")
        val m = Msg(newId(), chat, uid, text, reply, nonce)
        chatStore.messages[m.id] = m
        if (pending) m.pending = true else publish(m)
        messageJson(m)
    }
    post("/api/messages/{id}/delete") {
        val m = chatStore.messages[this[0]]?.takeIf { it.deletedSeq == 0L && uid in chatMembers(it.chat) } ?: fail(404, "Сообщение не найдено")
        ensure(m.author == uid, 403, "Удалить можно только своё сообщение")
        m.body = ""; m.file = null
        if (m.seq > 0) m.deletedSeq = ++chatStore.seq else chatStore.messages.remove(m.id)
        Unit
    }
    post("/api/chats/encrypted/{id}/attachments") {
        val m = chatStore.messages[this[0]]?.takeIf { it.deletedSeq == 0L } ?: fail(404, "Сообщение не найдено")
        ensure(m.author == uid, 403, "Вложение добавляет только автор")
        ensure(m.pending, 409, "Вложение уже загружено")
        val limit = if (user.plus) PLUS_FILE_BYTES else FILE_BYTES
        // Each sealed chunk of one MiB carries a 16-byte tag.
        ensure(bytes.size.toLong() <= limit + ((limit shr 20) + 1) * 16, 413, "Файл превышает лимит тарифа")
        ensure(bytes.isNotEmpty(), 422, "Файл пуст")
        m.file = bytes
        m.fileName = header("X-File-Name")?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }?.take(200)?.ifBlank { null } ?: "encrypted.jve"
        publish(m)
        messageJson(m)
    }
    get("/api/chats/encrypted/{id}/attachments") { Binary(visibleMessage(this[0]).file ?: fail(404, "Вложение не найдено")) }
    get("$CHAT/text-keys") {
        jo("members" to chatMembers(chatOf(this[0], this[1])).mapNotNull { accounts[it] }.map { a ->
            jo("id" to a.id, "username" to a.username, "key" to (a.publicKey ?: ""), "signing_key" to (a.signingKey ?: ""),
                "fingerprint" to (a.publicKey?.let { fingerprint(it, a.signingKey!!) } ?: ""))
        })
    }
    post("$CHAT/typing") {
        val typing = chatStore.typing.getOrPut(chatOf(this[0], this[1])) { HashMap() }
        val key = uid to body.str("client_id").take(64)
        if (body.flag("typing")) typing[key] = now() + 5_000 else typing.remove(key)
        Unit
    }
    post("$CHAT/read") {
        val chat = chatOf(this[0], this[1])
        val m = visibleMessage(body.str("message_id"))
        ensure(m.chat == chat, 404, "Сообщение не найдено")
        val reads = chatStore.reads.getOrPut(chat) { HashMap() }
        jo("seen_at" to maxOf(reads[uid] ?: 0L, m.createdAt).also { reads[uid] = it })
    }
    get("$CHAT/activity") {
        val chat = chatOf(this[0], this[1])
        val typing = chatStore.typing[chat].orEmpty().entries.filter { it.value > now() && it.key.first != uid && (uid to it.key.first) !in blocks }
            .groupBy { it.key.first }.map { (who, list) -> jo("display_name" to accounts[who]?.displayName, "expires_at" to list.maxOf { it.value }) }
        jo("server_time" to now(), "typing" to typing,
            "readers" to chatStore.reads[chat].orEmpty().filterKeys { it != uid }.map { jo("user_id" to it.key, "seen_at" to it.value) })
    }
    post("/api/push/register") {
        val device = body.str("device").trim()
        ensure(device.length in 1..200, 422, "Некорректное устройство")
        // A device belongs to the account that registered it last.
        chatStore.pushDevices.values.forEach { it.remove(device) }
        chatStore.pushDevices.getOrPut(uid) { LinkedHashSet() } += device
        jo("registered" to true)
    }
    get("/api/push/messages/{id}") {
        val m = visibleMessage(this[0])
        val label = chatLabel(m.chat, uid)
        jo("kind" to label.substringBefore(':'), "target" to label.substringAfter(':'), "message" to messageJson(m).apply { if (m.localReference) addProperty("local_reference", true) })
    }
    get("/api/history/sync") {
        val after = query("after")?.toLongOrNull() ?: 0L
        val all = chatStore.messages.values
        val messages = all.filter { it.seq > after && visible(it, uid) }.sortedBy { it.seq }
        val deleted = all.filter { it.deletedSeq > after && uid in chatMembers(it.chat) }.sortedBy { it.deletedSeq }
        jo("messages" to messages.map { messageJson(it).apply { addProperty("chat", chatLabel(it.chat, uid)); if (it.localReference) addProperty("local_reference", true) } }, "deleted" to deleted.map { it.id },
            "cursor" to (messages.map { it.seq } + deleted.map { it.deletedSeq } + after).max())
    }
}

/** Test hook: the server stops keeping the message's content (its retention ended); history devices keep their copy. */
fun StubServer.expireMessage(id: String) = synchronized(lock) { chatStore.messages.getValue(id).apply { body = ""; file = null; localReference = true }; Unit }

/** Test hook: the push devices registered for the account. */
fun StubServer.pushDevices(uid: String): List<String> = synchronized(lock) { chatStore.pushDevices[uid].orEmpty().toList() }
