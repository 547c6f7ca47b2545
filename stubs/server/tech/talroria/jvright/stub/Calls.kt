// Replacement of the JVRight API for this host, in memory: direct calls (ringing, accept, end,
// missed-call messages), call tokens, the billing plan and call rooms, and recording consent.
package tech.talroria.jvright.stub

import java.util.Base64

internal class DirectCall(val id: String, val caller: String, val callee: String, val video: Boolean, val callerKey: String) {
    val createdAt = now()
    var state = "ringing"
    var calleeKey: String? = null
    var acceptedAt = 0L
    var reason: String? = null
}

/** A recording request of a room ("direct:<call id>" or "channel:<id>"); state pending, active or ended. */
internal class RecordingRequest(val id: String, val room: String, val owner: String, val ownerPlus: Boolean) {
    var state = "pending"
    val votes = LinkedHashMap<String, Boolean>()
    var deadline: Long? = null
    val createdAt = now()
    fun json() = jo("id" to id, "state" to state, "owner_id" to owner, "votes" to votes, "deadline" to deadline, "created_at" to createdAt)
}

/** A call room as one user sees it: who is in it and since when. */
internal class CallRoom(val key: String, val start: Long, val participants: Set<String>)

private const val RING_MS = 60_000L
private const val SEEN_MS = 15_000L

internal fun StubServer.callJson(c: DirectCall, uid: String) = (if (uid == c.caller) c.callee else c.caller).let { other ->
    val peer = accounts[other]
    jo("id" to c.id, "state" to c.state, "incoming" to (uid == c.callee), "video" to c.video,
        "peer" to jo("id" to other, "display_name" to peer?.displayName, "username" to peer?.username),
        "public_key" to (if (uid == c.caller) c.calleeKey else c.callerKey), "created_at" to c.createdAt, "reason" to c.reason)
}

/** Ends the call; an unanswered one leaves a missed-call message from the caller in the direct chat. */
internal fun StubServer.endCall(c: DirectCall, reason: String) {
    if (c.state == "ended") return
    if (c.state == "ringing") publish(Msg(newId(), directKey(c.caller, c.callee), c.caller, "", null, null, jo("type" to "missed", "call_id" to c.id)).also { chatStore.messages[it.id] = it })
    c.state = "ended"; c.reason = reason
    chatStore.recordings.values.filter { it.room == "direct:${c.id}" }.forEach { it.state = "ended" }
}

/** Unanswered calls stop ringing after a minute. */
private fun StubServer.sweepCalls() = chatStore.calls.values.filter { it.state == "ringing" && now() - it.createdAt > RING_MS }.forEach { endCall(it, "timeout") }

private fun Call.ownCall(id: String): DirectCall {
    server.sweepCalls()
    return server.chatStore.calls[id]?.takeIf { uid == it.caller || uid == it.callee } ?: fail(404, "Звонок не найден")
}

private fun directPublicKey(value: String) = Regex("[A-Za-z0-9_-]{87}").matches(value) && Base64.getUrlDecoder().decode(value)[0] == 4.toByte()

/** A room's address and an unsigned JWT (RFC 7519, "alg" none) naming the user and the room. */
private fun Call.livekit(room: CallRoom): Any {
    fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    // A LiveKit server refuses this token because it carries no signature; only the stub Room,
    // which reads the claims unchecked, takes it.
    return jo("url" to "wss://livekit.example", "token" to part("""{"alg":"none"}""") + "." + part(jo("sub" to uid, "video" to jo("room" to room.key)).toString()) + ".")
}

/** The room of a call the user takes part in (a channel call counts the user in from here on). */
internal fun Call.callRoom(kind: String, target: String): CallRoom = when (kind) {
    "direct" -> {
        val c = ownCall(target)
        ensure(c.state == "accepted", 409, "Звонок завершён")
        CallRoom("direct:${c.id}", c.acceptedAt, setOf(c.caller, c.callee))
    }
    "channel" -> {
        val channel = memberChannel(target)
        ensure(channel.kind == "voice", 422, "Это не голосовой канал")
        val key = "channel:${channel.id}"
        val seen = server.chatStore.channelRooms.getOrPut(key) { HashMap() }
        seen.values.removeIf { now() - it > SEEN_MS }
        if (seen.isEmpty()) server.chatStore.roomStarts[key] = now()
        seen[uid] = now()
        CallRoom(key, server.chatStore.roomStarts.getValue(key), seen.keys.toSet())
    }
    else -> fail(422, "Неизвестный тип звонка")
}

/** The room's pending or active recording after applying votes and departures; null when none. */
internal fun StubServer.recordingOf(room: CallRoom): RecordingRequest? {
    val r = chatStore.recordings.values.lastOrNull { it.room == room.key && it.state != "ended" } ?: return null
    val others = room.participants - r.owner
    when {
        r.owner !in room.participants || r.votes.values.any { !it } -> r.state = "ended"
        r.state == "pending" && others.all { r.votes[it] == true } -> { r.state = "active"; r.deadline = if (r.ownerPlus) null else now() + (chatStore.recordingLimits[r.owner] ?: 30 * 60_000L) }
    }
    return r.takeIf { it.state != "ended" }
}

/** Test hook: the channel's call room started this much earlier (for the base plan's hour). */
fun StubServer.backdateChannelRoom(channel: String, ms: Long) = synchronized(lock) { chatStore.roomStarts.computeIfPresent("channel:$channel") { _, start -> start - ms } }

/** Test hook: the owner's recordings on the base plan end this many ms after all agree. */
fun StubServer.setRecordingLimit(uid: String, ms: Long) = synchronized(lock) { chatStore.recordingLimits[uid] = ms }

internal fun StubServer.installCalls() {
    blockListeners += { a, b -> chatStore.calls.values.filter { setOf(it.caller, it.callee) == setOf(a, b) }.forEach { endCall(it, "blocked") }; true }
    post("/api/calls") {
        val other = body.str("user_id")
        val key = body.str("public_key")
        ensure(other != uid && accounts.containsKey(other), 404, "Пользователь не найден")
        ensure(!blocked(uid, other), 403, "Пользователь недоступен")
        ensure(directPublicKey(key), 422, "Некорректный ключ звонка")
        val c = DirectCall(newId(), uid, other, body.flag("video"), key)
        chatStore.calls[c.id] = c
        callJson(c, uid)
    }
    post("/api/calls/poll") {
        sweepCalls()
        val id = body.str("call_id")
        val c = if (id.isEmpty()) chatStore.calls.values.lastOrNull { it.callee == uid && it.state == "ringing" }
        else chatStore.calls[id]?.takeIf { uid == it.caller || uid == it.callee }
        jo("call" to c?.let { callJson(it, uid) })
    }
    post("/api/calls/{id}/accept") {
        val c = ownCall(this[0])
        ensure(c.callee == uid, 403, "Принять звонок может только вызываемый")
        ensure(c.state == "ringing", 409, "Звонок уже завершён")
        ensure(directPublicKey(body.str("public_key")), 422, "Некорректный ключ звонка")
        c.calleeKey = body.str("public_key"); c.state = "accepted"; c.acceptedAt = now()
        callJson(c, uid)
    }
    post("/api/calls/{id}/end") { endCall(ownCall(this[0]), body.str("reason").ifBlank { "ended" }.take(32)) }
    post("/api/calls/{id}/token") { livekit(callRoom("direct", this[0])) }
    post("/api/channels/{id}/token") { livekit(callRoom("channel", this[0])) }
    get("/api/billing") { jo("plus" to user.plus, "file_bytes" to if (user.plus) PLUS_FILE_BYTES else FILE_BYTES) }
    post("/api/billing/room") {
        val room = callRoom(body.str("kind"), body.str("target"))
        jo("deadline" to if (user.plus) null else room.start + 3_600_000L, "self" to jo("plus" to user.plus),
            "recording" to recordingOf(room)?.json())
    }
    post("/api/recording/request") {
        val room = callRoom(body.str("kind"), body.str("target"))
        recordingOf(room)?.let { ensure(it.owner == uid, 409, "Другой участник уже запросил запись"); it.state = "ended" }
        val r = RecordingRequest(newId(), room.key, uid, user.plus)
        chatStore.recordings[r.id] = r
        recordingOf(room)
        r.json()
    }
    post("/api/recording/{id}/vote") {
        val r = chatStore.recordings[this[0]] ?: fail(404, "Запись не найдена")
        val room = callRoom(r.room.substringBefore(':'), r.room.substringAfter(':'))
        ensure(r.owner != uid, 422, "Нельзя голосовать за свою запись")
        ensure(recordingOf(room)?.state == "pending", 409, "Запрос записи уже не действует")
        r.votes[uid] = body.flag("accept")
        recordingOf(room)?.json() ?: r.json()
    }
    post("/api/recording/{id}/stop") {
        val r = chatStore.recordings[this[0]] ?: fail(404, "Запись не найдена")
        ensure(r.owner == uid, 403, "Остановить запись может только её автор")
        r.state = "ended"
        Unit
    }
}
