// Replacement of the JVRight API for this host, in memory: the routing DSL and the request and
// response helpers every route file uses.
package tech.talroria.jvright.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()

/** A JSON object from name-value pairs (strings, numbers, booleans, JSON elements, lists, maps or null). */
fun jo(vararg values: Pair<String, Any?>): JsonObject = JsonObject().apply { values.forEach { (k, v) -> add(k, toJson(v)) } }
fun toJson(value: Any?): JsonElement = value as? JsonElement ?: if (value == null) JsonNull.INSTANCE else gson.toJsonTree(value)
/** The member as a string, "" when missing or null. */
fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
fun JsonObject.flag(name: String): Boolean = get(name)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isBoolean) it.asBoolean else it.asString == "true" } ?: false

/** Thrown to answer with a status and {"detail": message}. */
class Halt(val status: Int, val detail: String) : RuntimeException(detail)
fun fail(status: Int, detail: String): Nothing = throw Halt(status, detail)
fun ensure(ok: Boolean, status: Int, detail: String) { if (!ok) fail(status, detail) }

/** A response body that is not JSON. */
class Binary(val bytes: ByteArray, val type: String = "application/octet-stream")

class Route(val method: String, val host: String?, val pattern: Regex, val handler: Call.() -> Any?)

/**
 * Registers a route. path is a regex matched against the whole path; `{id}` stands for a 32-hex id
 * and any other `{name}` for one path segment; both become groups (call[0], call[1] ...). host null
 * means the API host (app.example and any host without routes of its own).
 * The handler's value becomes the answer: Unit -> {"ok": true}, Binary -> raw bytes, anything else
 * as JSON (null -> JSON null).
 */
fun StubServer.route(method: String, path: String, host: String? = null, handler: Call.() -> Any?) {
    val regex = Regex(path.replace("{id}", "([a-f0-9]{32})").replace(Regex("\\{\\w+}"), "([^/]+)"))
    routes += Route(method, host, regex, handler)
}
fun StubServer.get(path: String, host: String? = null, handler: Call.() -> Any?) = route("GET", path, host, handler)
fun StubServer.post(path: String, host: String? = null, handler: Call.() -> Any?) = route("POST", path, host, handler)

/** One request being answered. Handlers run under server.lock. */
class Call(val server: StubServer, val exchange: HttpExchange, val host: String, val groups: List<String>) {
    val method: String get() = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    var status = 200
    operator fun get(index: Int): String = groups[index]
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    /** The JSON object body; {} when the body is empty. */
    val body: JsonObject by lazy {
        val text = String(bytes).trim()
        if (text.isEmpty()) JsonObject() else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { fail(422, "Неверный формат запроса") }
    }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun query(name: String): String? = exchange.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
        ?.firstOrNull { URLDecoder.decode(it[0], "UTF-8") == name }?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
    fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim().split('=', limit = 2) }.firstOrNull { it[0] == name && it.size == 2 }?.get(1)
    /** Sets a Secure, HttpOnly cookie for the whole host; maxAge 0 expires it. */
    fun setCookie(name: String, value: String, maxAge: Long) =
        exchange.responseHeaders.add("Set-Cookie", "$name=$value; Path=/; Max-Age=$maxAge; Secure; HttpOnly; SameSite=Lax")
    /** The session of the jvright_session cookie, or null. */
    val session: Session? get() = cookie("jvright_session")?.let { server.sessions[it] }?.takeIf { it.expires > now() && server.accounts.containsKey(it.user) }
    /**
     * The signed-in account: 401 without a valid session, 409 when X-JVRight-Account names another
     * account, 428 when the account's consent is older than the current legal version (except on
     * the auth, legal and logout paths).
     */
    val user: Account by lazy {
        val account = session?.let { server.accounts[it.user] } ?: fail(401, "Войдите в аккаунт заново")
        header("X-JVRight-Account")?.let { ensure(it == account.id, 409, "Сессия принадлежит другому аккаунту") }
        if (account.consent < server.legalVersion && !path.matches(Regex("/api/(login|register|registration/.*|recovery/.*|legal(/.*)?|logout|device-links.*)")))
            fail(428, "Подтвердите возраст и документы")
        account
    }
    val uid: String get() = user.id
    /** Waits (releasing the lock) until done() or the timeout; true when done. */
    fun await(ms: Long, done: () -> Boolean): Boolean {
        val end = now() + ms
        while (!done()) { val left = end - now(); if (left <= 0) return false; (server.lock as Object).wait(left) }
        return true
    }
}

internal fun StubServer.dispatch(exchange: HttpExchange) {
    val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val own = routes.any { it.host == host }
    val path = exchange.requestURI.rawPath
    val matches = routes.filter { (if (own) it.host == host else it.host == null) && it.pattern.matches(path) }
    val route = matches.firstOrNull { it.method == exchange.requestMethod }
    var status = 200
    var type = "application/json; charset=utf-8"
    val out: ByteArray = try {
        if (route == null) fail(if (matches.isEmpty()) 404 else 405, if (matches.isEmpty()) "Не найдено" else "Метод не поддерживается")
        val call = Call(this, exchange, host, route.pattern.matchEntire(path)!!.groupValues.drop(1))
        val result = synchronized(lock) { try { route.handler(call) } finally { (lock as Object).notifyAll() } }
        status = call.status
        when (result) {
            is Binary -> { type = result.type; result.bytes }
            Unit -> """{"ok":true}""".toByteArray()
            else -> gson.toJson(toJson(result)).toByteArray()
        }
    } catch (halt: Halt) {
        status = halt.status; gson.toJson(jo("detail" to halt.detail)).toByteArray()
    } catch (error: Exception) {
        error.printStackTrace(); status = 500; gson.toJson(jo("detail" to "Внутренняя ошибка сервера")).toByteArray()
    }
    exchange.responseHeaders.set("Content-Type", type)
    exchange.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
    exchange.responseBody.use { it.write(out) }
}
