// Replacement of the JVRight API for this host, in memory: the history cloud copy (opaque sealed
// blobs per message with revisions, reservations against the account's limit, deletions).
package tech.talroria.jvright.stub

internal class CloudItem(val id: String, var revision: Long, var blob: ByteArray?, var deleted: Boolean = false) {
    fun json() = jo("id" to id, "revision" to revision, "deleted" to deleted, "size" to (blob?.size ?: 0))
}

internal class Cloud {
    val items = LinkedHashMap<String, CloudItem>()
    var revision = 0L
    var limit: Long? = null
    /** Upload token -> (message id, reserved size). */
    val uploads = HashMap<String, Pair<String, Long>>()
    val used get() = items.values.sumOf { it.blob?.size?.toLong() ?: 0L }
}

private fun Call.cloud() = server.chatStore.clouds.getOrPut(uid) { Cloud() }
private fun Call.cloudLimit(c: Cloud) = c.limit ?: if (user.plus) 10L shl 30 else 1L shl 30
private fun Call.fits(c: Cloud, size: Long) = ensure(c.used + size <= cloudLimit(c), 507, "Облачная копия заполнена. Удалите старые сообщения или подключите Plus")

internal fun StubServer.installCloud() {
    get("/api/history-cloud/status") { val c = cloud(); jo("enabled" to true, "used" to c.used, "limit" to cloudLimit(c)) }
    get("/api/history-cloud/messages") {
        val after = query("after")?.toLongOrNull() ?: 0L
        val page = cloud().items.values.filter { it.revision > after }.sortedBy { it.revision }
        jo("items" to page.take(100).map { it.json() }, "more" to (page.size > 100))
    }
    get("/api/history-cloud/messages/{id}") { Binary(cloud().items[this[0]]?.blob ?: fail(404, "Копия сообщения не найдена")) }
    post("/api/history-cloud/messages/{id}/reserve") {
        val c = cloud()
        c.items[this[0]]?.let { return@post it.json().apply { addProperty("existing", true) } }
        val size = runCatching { body.get("size").asLong }.getOrDefault(0L)
        ensure(size > 0, 422, "Некорректный размер копии")
        fits(c, size)
        val upload = token()
        c.uploads[upload] = this[0] to size
        jo("token" to upload, "id" to this[0], "existing" to false)
    }
    route("PUT", "/api/history-cloud/uploads/{token}") {
        val c = cloud()
        val (id, size) = c.uploads.remove(this[0]) ?: fail(404, "Загрузка не найдена")
        ensure(bytes.size.toLong() == size, 422, "Размер копии не совпадает с заявленным")
        c.items[id]?.let { return@route it.json() }
        fits(c, size)
        CloudItem(id, ++c.revision, bytes).also { c.items[id] = it }.json()
    }
    post("/api/history-cloud/messages/{id}/delete") {
        val c = cloud()
        val item = c.items.getOrPut(this[0]) { CloudItem(this[0], 0, null) }
        if (!item.deleted) { item.deleted = true; item.blob = null; item.revision = ++c.revision }
        item.json()
    }
}

/** Test hook: the account's cloud copy limit in bytes (null restores the plan's). */
fun StubServer.setCloudLimit(uid: String, bytes: Long?) = synchronized(lock) { chatStore.clouds.getOrPut(uid) { Cloud() }.limit = bytes }
