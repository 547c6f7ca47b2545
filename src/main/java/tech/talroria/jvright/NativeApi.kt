/*
 * Wraps an HTTPS JSON API behind a cookie-backed client, an optional local message history and an
 * offline cache, all persisted through SecureStore. Construction first migrates stored cookies
 * once; the cookie jar then reads and writes only the two session cookies. request decides whether
 * history, the network or the cache answers, and it delegates every network call to requestRaw,
 * which builds headers and turns error responses into ApiException. The store key history-session
 * holds the account id from the last successful /api/me and is cleared on logout, on a 401 from
 * /api/me or by clearSession.
 */
package tech.talroria.jvright

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NativeApi(private val store: SecureStore, private val expectedAccount: String? = null, private val history: NativeHistory? = null) {
    /**
     * The marker key is written even when no cookie qualifies, so later constructions skip this
     * block. A cookie is rewritten only if it parses against the legacy URL, belongs to the legacy
     * domain, is secure, has the expected name and has not expired; otherwise its stored text is
     * left unchanged.
     */
    init {
        // Move stored cookies from the legacy host to the current host, once.
        if (store.get("domain:jvright.com") == null) {
            listOf("jvright_session", "jvright_registration").forEach { name ->
                val old = store.get("cookie:$name") ?: return@forEach
                val parsed = okhttp3.Cookie.parse(AppLinks.LEGACY.toHttpUrl(), old) ?: return@forEach
                if (parsed.domain != "legacy.example" || !parsed.secure || parsed.name != name || parsed.expiresAt <= System.currentTimeMillis()) return@forEach
                val upgraded = okhttp3.Cookie.Builder().name(name).value(parsed.value).hostOnlyDomain("app.example").path("/").secure().httpOnly().expiresAt(parsed.expiresAt).build()
                store.put("cookie:$name", upgraded.toString())
            }
            store.put("domain:jvright.com", "1")
        }
    }
    /**
     * Both methods are synchronized on the jar object, so a load never sees a half-finished save.
     */
    private val jar = object : CookieJar {
        @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> = if (url.host == "app.example" && url.isHttps) listOf("jvright_session", "jvright_registration").mapNotNull { store.get("cookie:$it")?.let { value -> Cookie.parse(url, value) } }.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) } else emptyList()
        @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (url.host != "app.example" || !url.isHttps) return
            // A cookie whose expiry has already passed is stored as null instead of its text, and
            // any other cookie name is ignored.
            cookies.filter { it.name in listOf("jvright_session", "jvright_registration") }.forEach { store.put("cookie:${it.name}", if (it.expiresAt > System.currentTimeMillis()) it.toString() else null) }
        }
    }
    /**
     * Redirects are turned off, so a 3xx reply counts as unsuccessful in requestRaw and becomes an
     * ApiException. callTimeout limits the whole call to 30 seconds.
     */
    val client: OkHttpClient = OkHttpClient.Builder().cookieJar(jar).followRedirects(false).followSslRedirects(false).connectTimeout(15, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS).build()
    suspend fun request(path: String, body: JsonObject? = null): JsonElement {
        val account = expectedAccount ?: history?.currentAccount()
        // Only a GET to a channel or direct message list with a 32-hex-digit id is served by
        // history.chat, and only when history is ready for the account. A POST to the same path
        // still goes to the network.
        if (history != null && account != null && Regex("/api/(channels|direct)/[a-f0-9]{32}/messages").matches(path) && history.ready(account, this)) {
            if (body == null) return history.chat(account, path, this)
        }
        // The regex must match the whole path, so /api/servers followed by 32 hex digits is
        // cacheable, but /api/servers/abc is not.
        val cacheable = body == null && path.matches(Regex("/api/(me|friends|servers|legal/status|servers/[a-f0-9]{32})"))
        if (path == "/api/logout") store.put("history-session", null)
        return try {
            val response = requestRaw(path, body)
            if (cacheable) {
                // For /api/me the id field of the reply is both the cache key and the new
                // history-session. Other paths use the account, or the saved session when there is
                // no account.
                val key = if (path == "/api/me") response.asJsonObject.s("id") else (account ?: store.get("history-session"))
                if (key != null) { store.put("history-cache:$key:$path", response.toString()); if (path == "/api/me") store.put("history-session", key) }
            }
            if (body == null && path.startsWith("/api/push/messages/") && account != null) {
                val pushed = response.asJsonObject
                val message = pushed.getAsJsonObject("message")
                if (message != null && message.b("local_reference") && history != null) {
                    // Replace a locally referenced message with the copy from local history.
                    history.message(account, path.substringAfterLast('/').substringBefore('?'))?.let { pushed.add("message", it) }
                }
            }
            response
        } catch (failure: IOException) {
            val fallbackAccount = account ?: store.get("history-session")
            // Cached JSON is returned only after a network failure, and only when the history-mode
            // flag is "true" for that account.
            if (cacheable && fallbackAccount != null && store.get("history-mode:$fallbackAccount") == "true") {
                store.get("history-cache:$fallbackAccount:$path")?.let { return CryptoCore.json.fromJson(it, JsonElement::class.java) }
            }
            throw failure
        } catch (failure: ApiException) {
            if (path == "/api/me" && failure.status == 401) store.put("history-session", null)
            throw failure
        }
    }
    suspend fun requestRaw(path: String, body: JsonObject? = null): JsonElement = withContext(Dispatchers.IO) {
        require(path.startsWith("/api/") && !path.contains(".."))
        // header replaces any earlier value, so the account header is sent once. When
        // expectedAccount is set, it is also the account chosen in the second step.
        val request = Request.Builder().url("$ORIGIN$path").header("Origin", ORIGIN).header("Accept", "application/json").header("User-Agent", "JVRight-Android/1.1.0-native-alpha.20").apply { expectedAccount?.let { header("X-JVRight-Account", it) }; (expectedAccount ?: history?.currentAccount())?.let { account -> if (history != null) header("X-JVRight-History-Device", history.device(account)); header("X-JVRight-Account", account) } }
        // A body makes the request a POST. Without one the builder sends a GET.
        if (body != null) request.post(CryptoCore.json.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
        client.newCall(request.build()).execute().use { response ->
            val parsed = (response.body?.string() ?: "").let { runCatching { JsonParser.parseString(it) }.getOrNull() }
            if (!response.isSuccessful) {
                val detail = parsed?.takeIf { it.isJsonObject }?.asJsonObject?.get("detail")
                // A string detail field from the server takes priority. Otherwise the message is
                // chosen by status code.
                val message = when {
                    detail?.isJsonPrimitive == true -> detail.asString
                    response.code == 401 -> "Войдите в аккаунт заново"
                    response.code == 422 -> "Проверьте заполнение полей"
                    response.code == 428 -> "Подтвердите возраст и документы"
                    response.code == 429 -> "Слишком много запросов. Попробуйте позже"
                    else -> "Сервер недоступен (${response.code}). Попробуйте позже"
                }
                throw ApiException(response.code, message)
            }
            // A successful reply with no parseable JSON is still reported as an ApiException with
            // status 502.
            parsed ?: throw ApiException(502, "Сервер вернул неожиданный ответ")
        }
    }
    fun clearSession() { store.put("history-session", null); store.put("cookie:jvright_session", null) }
}
