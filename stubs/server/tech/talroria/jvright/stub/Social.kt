// Replacement of the JVRight API for this host, in memory: friends and requests, people search,
// blocks and reports, servers with channels, invitations.
package tech.talroria.jvright.stub

/** The server when the signed-in user is a member, else 404. */
fun Call.memberServer(id: String): Server = server.servers[id]?.takeIf { uid in it.members } ?: fail(404, "Сервер не найден")
/** The channel when the signed-in user is a member of its server, else 404. */
fun Call.memberChannel(id: String): Channel = server.channel(id)?.takeIf { uid in server.servers.getValue(it.server).members } ?: fail(404, "Канал не найден")

private fun Call.joinable(s: Server) = ensure(!s.adultOnly || (age(user.birthDate) ?: 0) >= 18, 403, "Сервер доступен только с 18 лет")

internal fun StubServer.installSocial() {
    get("/api/friends") {
        val me = uid
        fun request(from: String, to: String) = accounts[if (from == me) to else from]?.person()?.apply { addProperty("incoming", to == me); addProperty("created_at", requests[from to to]) }
        jo("friends" to friends.filter { me in it }.mapNotNull { pair -> accounts[pair.first { it != me }]?.person() }.sortedBy { it.str("display_name").lowercase() },
            "incoming" to requests.keys.filter { it.second == me }.mapNotNull { request(it.first, it.second) },
            "outgoing" to requests.keys.filter { it.first == me }.mapNotNull { request(it.first, it.second) })
    }
    post("/api/friends") {
        val me = uid
        val other = body.str("user_id")
        ensure(other != me, 422, "Нельзя добавить в друзья себя")
        ensure(accounts.containsKey(other), 404, "Пользователь не найден")
        ensure(!blocked(me, other), 403, "Пользователь недоступен")
        ensure(!areFriends(me, other), 409, "Вы уже друзья")
        ensure((me to other) !in requests, 409, "Заявка уже отправлена")
        // A request to someone who already asked you makes you friends.
        if (requests.remove(other to me) != null) { friends += setOf(me, other); jo("status" to "friends") }
        else { requests[me to other] = now(); jo("status" to "pending") }
    }
    post("/api/friends/{id}") {
        val me = uid
        val other = this[0]
        when (body.str("action")) {
            "accept" -> { ensure(requests.remove(other to me) != null, 404, "Заявка не найдена"); friends += setOf(me, other); jo("status" to "friends") }
            "cancel" -> { ensure(requests.remove(me to other) != null || requests.remove(other to me) != null, 404, "Заявка не найдена"); jo("status" to "none") }
            else -> fail(422, "Неизвестное действие")
        }
    }
    get("/api/people") {
        val q = query("q").orEmpty().trim().removePrefix("@").lowercase()
        if (q.isEmpty()) return@get emptyList<Any>()
        accounts.values.filter { it.id != uid && !blocked(uid, it.id) && (q in it.username.lowercase() || q in it.displayName.lowercase()) }
            .take(20).map { it.person().apply { addProperty("friend", areFriends(uid, it.id)) } }
    }
    get("/api/safety/blocks") { blocks.filter { it.first == uid }.mapNotNull { accounts[it.second]?.person() } }
    post("/api/safety/blocks/{id}") {
        val me = uid
        val other = this[0]
        ensure(other != me, 422, "Нельзя заблокировать себя")
        ensure(accounts.containsKey(other), 404, "Пользователь не найден")
        if (body.flag("blocked")) {
            blocks += me to other
            friends -= setOf(me, other)
            requests.remove(me to other); requests.remove(other to me)
            jo("blocked" to true, "media_disconnected" to blockListeners.map { it(me, other) }.all { it })
        } else {
            blocks -= me to other
            jo("blocked" to false, "media_disconnected" to false)
        }
    }
    post("/api/safety/reports") {
        ensure(accounts.containsKey(body.str("target_id")) && body.str("target_id") != uid, 404, "Пользователь не найден")
        ensure(body.str("reason").isNotBlank(), 422, "Выберите причину жалобы")
        val id = newId()
        reports += jo("id" to id, "reporter_id" to uid, "target_id" to body.str("target_id"), "message_id" to body.str("message_id"),
            "reason" to body.str("reason"), "evidence" to body.str("evidence").take(4000), "created_at" to now())
        jo("id" to id)
    }
    get("/api/servers") { serversOf(uid).map { serverJson(it) } }
    post("/api/servers") {
        val name = body.str("name").trim()
        val hash = body.str("media_key_hash")
        ensure(name.length in 1..64, 422, "Введите название сервера до 64 символов")
        ensure(Regex("[a-f0-9]{64}").matches(hash), 422, "Некорректный ключ сервера")
        val created = Server(newId(), name, uid, hash, body.flag("adult_only"))
        joinable(created)
        created.channels += Channel(newId(), created.id, "общий", "text")
        created.channels += Channel(newId(), created.id, "Голосовой", "voice")
        servers[created.id] = created
        serverJson(created)
    }
    get("/api/servers/{id}") { serverJson(memberServer(this[0])) }
    get("/api/servers/{id}/invite") {
        val invite = memberServer(this[0]).invite
        jo("code" to invite, "url" to "https://messenger.example/app?invite=$invite")
    }
    post("/api/join") {
        val joined = servers.values.firstOrNull { it.invite == body.str("code") } ?: fail(404, "Приглашение недействительно")
        joinable(joined)
        joined.members += uid
        serverJson(joined)
    }
}
