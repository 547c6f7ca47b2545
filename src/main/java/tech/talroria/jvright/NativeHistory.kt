/*
 * Keeps a per-account local copy of chat history. sync pulls pages after a stored cursor, saves
 * messages, applies server deletions, then downloads attachment bytes not yet on disk. chat
 * answers chat GETs from those copies. Each account's Book is read from its directory on first
 * use; after that every change is made in memory and appended to or rewritten on disk, so maps and
 * files stay in step. Book access goes through @Synchronized methods, while whole sync runs are
 * serialised by a Mutex. Local answers are used only after ready sees history mode on and a stored
 * cursor.
 */
package tech.talroria.jvright

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * History mode: every message the account can see and its attachment's sealed bytes, kept in
 * filesDir/history/<account>/: messages.jsonl (the last line for an id wins), deleted.txt (ids
 * removed on this device), cloud.jsonl (HistoryCloud's records) and files/<attachment id>.
 */
class NativeHistory(private val app: NativeApp) {
    /**
     * In-memory mirror of one account's directory. messages keeps insertion order, and remove
     * rewrites messages.jsonl in that order. deleted is a set, so an id is appended to deleted.txt
     * at most once.
     */
    private class Book(val dir: File) {
        val messages = LinkedHashMap<String, JsonObject>()
        val deleted = LinkedHashSet<String>()
        val cloud = HashMap<String, JsonObject>()
    }
    /**
     * Books by account id, filled by book() on first use and never evicted.
     */
    private val books = HashMap<String, Book>()
    /**
     * Serialises whole sync runs, attachment downloads included; a second sync suspends until the
     * first finishes.
     */
    private val syncing = Mutex()

    fun currentAccount(): String? = app.me?.s("id")

    @Synchronized fun device(account: String): String = app.store.get("history-device:$account")
        ?: UUID.randomUUID().toString().replace("-", "").also { app.store.put("history-device:$account", it) }

    /** Local answers start once history mode is on and the first sync has finished. */
    suspend fun ready(account: String, api: NativeApi): Boolean {
        if (app.store.get("history-mode:$account") != "true") return false
        // Only a first sync is attempted here; a network IOException is swallowed, leaving the
        // cursor unset and the answer false.
        if (app.store.get("history-cursor:$account") == null) try { sync(account, api) } catch (_: IOException) {}
        return app.store.get("history-cursor:$account") != null
    }

    suspend fun sync(account: String, api: NativeApi) = syncing.withLock {
        // Checked inside the lock, so a sync queued behind another does nothing if history mode
        // was switched off meanwhile.
        if (app.store.get("history-mode:$account") != "true") return@withLock
        // The cursor comes from the previous page, or 0 before any sync; a stored cursor 42
        // requests after=42.
        val page = api.request("/api/history/sync?after=" + (app.store.get("history-cursor:$account") ?: "0")).asJsonObject
        // Messages are saved before deletions are applied, so a message that arrives and is
        // deleted in the same page ends up removed.
        page.getAsJsonArray("messages").forEach { saveMessage(account, it.asJsonObject) }
        page.getAsJsonArray("deleted").forEach { remove(account, it.asString) }
        // The cursor advances only after the whole page is stored; a failure before this line
        // makes the next sync fetch the same page, whose unchanged messages saveMessage skips.
        app.store.put("history-cursor:$account", page["cursor"].asLong.toString())
        // Attachments not on the device yet; one the server does not hold yet is tried on a later sync.
        for (message in allMessages(account)) {
            // Messages without an attachment, or with a JSON null one, are skipped.
            val attachment = message.get("attachment")?.takeUnless { it.isJsonNull }?.asJsonObject ?: continue
            if (file(account, attachment.s("id")).exists()) continue
            val request = Request.Builder().url("$ORIGIN/api/chats/encrypted/${message.s("id")}/attachments").header("Origin", ORIGIN).header("X-JVRight-Account", account).build()
            withContext(Dispatchers.IO) {
                // The blocking OkHttp call runs on the IO dispatcher. An unsuccessful response
                // skips the file. A body whose byte count differs from the attachment's size makes
                // saveFile throw.
                api.client.newCall(request).execute().use { if (it.isSuccessful) saveFile(account, attachment.s("id"), it.body!!.byteStream(), attachment["size"].asLong) }
            }
        }
    }

    /** The chat GET from local copies, oldest first; offline it answers with what is already kept. */
    suspend fun chat(account: String, path: String, api: NativeApi): JsonElement {
        // A network failure is ignored, so the answer comes from what is already kept.
        try { sync(account, api) } catch (_: IOException) {}
        val parts = path.split("/")
        // With a leading slash parts[0] is empty, so /<a>/channels/<id> gives channel:<id>. Any
        // other third segment gives direct:<parts[3]>. A path with fewer than four segments
        // throws.
        val chat = (if (parts[2] == "channels") "channel:" else "direct:") + parts[3]
        // A missing created_at counts as 0, so undated messages come first, and the stable sort
        // keeps load order for ties. Deep copies keep callers from changing stored objects.
        return JsonArray().apply { allMessages(account).filter { it.s("chat") == chat }.sortedBy { it.get("created_at")?.asLong ?: 0L }.forEach { add(it.deepCopy()) } }
    }

    /**
     * Returns a deep copy, so callers editing it leave the book unchanged.
     */
    @Synchronized fun message(account: String, id: String): JsonObject? = book(account).messages[id]?.deepCopy()

    /** The quote that travels inside the encrypted payload: the local copy, decrypted with the stored chat key. */
    fun quote(account: String, replyId: String?): JsonObject? {
        val message = replyId?.let { message(account, it) } ?: return null
        val author = message.getAsJsonObject("author")
        // Any failure, such as no stored identity, a bad ciphertext or a missing field, yields
        // null instead of a quote.
        val body = runCatching {
            // Bodies without the jve1: prefix are used as plain text; only prefixed ones are
            // decrypted.
            if (!message.s("body").startsWith("jve1:")) message.s("body") else {
                val identity = CryptoCore.parse(app.store.get("identity:$account")!!)
                val chat = message.s("chat")
                // For a direct chat both account ids are sorted and joined, so ids b and a give
                // direct:a:b on both sides. A channel uses its bare id.
                val scope = if (chat.startsWith("channel:")) chat.removePrefix("channel:") else listOf(account, chat.removePrefix("direct:")).sorted().joinToString(":", "direct:")
                val plain = CryptoCore.decrypt(identity, scope, author.s("id"), message.s("body"), app::trust)
                // An empty decrypted body falls back to the attached file's name, else an empty
                // string.
                plain.s("body").ifEmpty { plain.get("file")?.takeUnless { it.isJsonNull }?.asJsonObject?.s("name") ?: "" }
            }
        }.getOrNull() ?: return null
        // Body is cut to 300 characters and the author's display name to 100.
        return obj("quoted" to true, "id" to replyId, "body" to body.take(300)).also { it.add("author", obj("display_name" to author.s("display_name").take(100))) }
    }

    /** Removes the message and its file from this device; the id is kept so no sync or restore brings it back. */
    @Synchronized fun remove(account: String, id: String) {
        val book = book(account)
        // The id is recorded first, so even an id not held locally is refused by later saves; a
        // repeated id is not appended again.
        if (book.deleted.add(id)) File(book.dir, "deleted.txt").appendText("$id\n")
        val message = book.messages.remove(id) ?: return
        // Rewrites messages.jsonl from memory through a temp file and rename, which also drops the
        // superseded lines of other ids.
        File(book.dir, "messages.tmp").apply { writeText(book.messages.values.joinToString("") { "$it\n" }) }.renameTo(File(book.dir, "messages.jsonl"))
        message.get("attachment")?.takeUnless { it.isJsonNull }?.asJsonObject?.let { file(account, it.s("id")).delete() }
    }

    @Synchronized fun deleted(account: String, id: String): Boolean = id in book(account).deleted

    @Synchronized fun saveMessage(account: String, message: JsonObject) {
        val book = book(account)
        val id = message.s("id")
        // A message whose content the server no longer keeps never replaces the copy on the device.
        if (id in book.deleted || book.messages[id] == message || (message.b("local_reference") && id in book.messages)) return
        // Deleted ids and unchanged copies are skipped, so re-fetched pages do not grow the file.
        // A changed message replaces the map value in place and is appended; on reload the last
        // line wins.
        book.messages[id] = message
        File(book.dir, "messages.jsonl").appendText("$message\n")
    }

    /**
     * Bytes go to a unique temp file in the same folder and take the final name only by rename, so
     * openFile sees either the whole file or none.
     */
    fun saveFile(account: String, id: String, input: InputStream, size: Long) {
        val target = file(account, id)
        val temp = File.createTempFile("file-", ".part", target.parentFile)
        try {
            // copyTo returns the bytes copied; a count other than size throws
            // IllegalArgumentException.
            require(temp.outputStream().use { input.copyTo(it) } == size) { "Вложение сохранено не полностью" }
            // A failed rename throws IllegalStateException; the finally then removes the partial
            // temp file.
            check(temp.renameTo(target))
        } finally { temp.delete() }
    }

    /**
     * Null while the attachment has not been downloaded.
     */
    fun openFile(account: String, id: String): InputStream? = file(account, id).takeIf { it.exists() }?.inputStream()

    /**
     * A snapshot list holding the stored objects themselves; sync iterates it outside the lock.
     */
    @Synchronized fun allMessages(account: String): List<JsonObject> = book(account).messages.values.toList()

    @Synchronized fun allDeleted(account: String): List<String> = book(account).deleted.toList()

    @Synchronized fun cloud(account: String, key: String): JsonObject? = book(account).cloud[key]

    @Synchronized fun cloud(account: String, key: String, value: JsonObject) {
        book(account).cloud[key] = value
        // Appended as key and value; on reload the last line for a key wins.
        File(book(account).dir, "cloud.jsonl").appendText("${obj("key" to key, "value" to value)}\n")
    }

    @Synchronized private fun file(account: String, id: String): File {
        // Attachment ids must be 32 lowercase hex characters, so an id cannot form a path outside
        // files/.
        require(id.matches(Regex("[a-f0-9]{32}")))
        return File(book(account).dir, "files").apply { mkdirs() }.resolve(id)
    }

    private fun book(account: String): Book = books.getOrPut(account) {
        // The same 32-hex rule is checked before the account's directory is created.
        require(account.matches(Regex("[a-f0-9]{32}")))
        val book = Book(File(app.filesDir, "history/$account").apply { mkdirs() })
        // A line cut short by a crash is skipped.
        fun lines(name: String) = File(book.dir, name).takeIf { it.exists() }?.readLines()?.mapNotNull { runCatching { CryptoCore.parse(it) }.getOrNull() }.orEmpty()
        lines("messages.jsonl").forEach { book.messages[it.s("id")] = it }
        // Blank lines are skipped.
        File(book.dir, "deleted.txt").takeIf { it.exists() }?.readLines()?.forEach { if (it.isNotEmpty()) book.deleted += it }
        lines("cloud.jsonl").forEach { book.cloud[it.s("key")] = it.getAsJsonObject("value") }
        book
    }
}
