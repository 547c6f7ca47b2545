/*
 * Keeps an encrypted cloud copy of one account's local message history in step with the server.
 * sync throttles and serialises calls, runs performSync on the IO dispatcher and turns failures
 * into the status text. performSync restores server changes page by page from a saved revision
 * cursor, pushes local deletions, then uploads up to ten new messages and refreshes the quota.
 * checkAccount runs before each network or storage step, so a switched account aborts the pass.
 * The used, limit, status, warned and previous fields are shared between passes.
 */
package tech.talroria.jvright

import android.widget.Toast
import com.google.gson.JsonElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Облачная копия переписки: восстановление, передача удалений и выгрузка сообщений с вложениями.
 */
class HistoryCloud(
    private val app: NativeApp,
    private val apiFactory: (String) -> NativeApi = { NativeApi(app.store, it, app.history) },
) {
    // Filled from the server status response; stays 0 until a pass gets past the enabled check.
    var used = 0L; private set
    var limit = 0L; private set
    // Overwritten at each stage and on failure, so it always describes the latest pass.
    var status = "Сохранение включено автоматически"; private set
    private val mutex = Mutex()
    // Set after the 507 toast is shown; cleared only at the end of a fully successful performSync.
    private var warned = false
    // Start time of the last pass in milliseconds; reset to 0 when work remains so the next
    // unforced call is not throttled.
    private var previous = 0L

    suspend fun sync(uid: String, force: Boolean = false) {
        // Без force синхронизация запускается не чаще раза в минуту.
        if (!force && System.currentTimeMillis() - previous < 60_000L) return
        // tryLock makes an overlapping call return at once instead of waiting; previous is updated
        // only once the lock is held.
        if (!mutex.tryLock()) return
        previous = System.currentTimeMillis()
        try {
            withContext(Dispatchers.IO) { performSync(uid) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates instead of becoming a status message.
            throw e
        } catch (e: Exception) {
            status = if (e is ApiException && e.status == 507) e.message ?: "Облачная копия заполнена"
            else "Не удалось обновить облачную копию. Повторим автоматически; переписка остаётся на устройстве."
            // Предупреждение о заполненной копии показывается один раз, пока синхронизация снова не пройдёт.
            if (e is ApiException && e.status == 507 && !warned && app.me?.s("id") == uid) {
                warned = true
                withContext(Dispatchers.Main) { Toast.makeText(app, status, Toast.LENGTH_LONG).show() }
            }
        } finally {
            // Reached only after tryLock succeeded, because the early returns sit before the try.
            mutex.unlock()
        }
    }

    private suspend fun performSync(uid: String) {
        val api = apiFactory(uid)
        checkAccount(uid)
        val data = api.requestRaw("/api/history-cloud/status").asJsonObject
        if (!data.b("enabled")) { status = "Облачная копия пока недоступна"; return }
        used = data["used"].asLong
        limit = data["limit"].asLong
        // Without a stored identity, no key can be derived, so the pass stops before any transfer.
        val identity = app.store.get("identity:$uid")?.let { CryptoCore.parse(it) }
        if (identity == null) {
            status = "Войдите по паролю, чтобы восстановить переписку"
            return
        }
        // Ключ копии выводится из identity аккаунта и обнуляется по завершении.
        val master = CloudBackupCore.key(identity, uid)
        // Body transfers get longer timeouts; JSON calls through api keep the client's defaults.
        val transfer = api.client.newBuilder()
            .callTimeout(5, TimeUnit.MINUTES)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        // The finally block zeroes master on every exit, including exceptions.
        try {
        status = "Восстанавливаем и сохраняем переписку…"
        var more: Boolean
        // Defaults to revision 0, which fetches from the start on first sync.
        var after = app.history.cloud(uid, "cursor")?.get("revision")?.asLong ?: 0L
        var pages = 0
        // At most 50 pages per pass; if the server still reports more after page 50, more stays
        // true and the next pass continues.
        do {
            checkAccount(uid)
            val page = api.requestRaw("/api/history-cloud/messages?after=$after").asJsonObject
            val items = page.getAsJsonArray("items")
            for (element in items) {
                checkAccount(uid)
                val item = element.asJsonObject
                val id = item.s("id")
                if (item.b("deleted")) {
                    app.history.remove(uid, id)
                } else if (!app.history.deleted(uid, id)) {
                    // Локально удалённые сообщения не восстанавливаются, а уже восстановленные записи
                    // и их вложения пропускаются.
                    val local = app.history.message(uid, id)
                    val localAttachment = local
                        ?.get("attachment")
                        ?.takeUnless(JsonElement::isJsonNull)
                        ?.asJsonObject
                    val localFile = localAttachment?.let { app.history.openFile(uid, it.s("id")) }
                    // A local message whose attachment file cannot be opened counts as not
                    // restored, so both are downloaded again.
                    val restored = local != null && (localAttachment == null || localFile != null)
                    // The file is opened only as an existence probe.
                    localFile?.close()
                    if (!restored) {
                    // The temp file is deleted in finally whether decryption succeeds or not.
                    val download = File.createTempFile("history-cloud-restore-", ".tmp", app.cacheDir)
                    try {
                        val response = transfer.newCall(
                            requestBuilder(uid, "/messages/$id").build()
                        ).execute()
                        // A non-success code throws out of the whole pass. CloudBackupCore.read
                        // writes the decrypted attachment bytes to download and returns the
                        // message JSON.
                        val message = response.use {
                            if (!it.isSuccessful) {
                                throw ApiException(it.code, "Не удалось восстановить копию")
                            }
                            download.outputStream().use { out ->
                                CloudBackupCore.read(it.body!!.byteStream(), uid, id, master, out)
                            }
                        }
                        checkAccount(uid)
                        // Checked again because the message may have been deleted locally during
                        // the download.
                        if (!app.history.deleted(uid, id)) {
                        message["attachment"]?.takeUnless(JsonElement::isJsonNull)?.asJsonObject
                            ?.let { attachment -> download.inputStream().use {
                    // The attachment file is stored before saveMessage.
                    app.history.saveFile(uid, attachment.s("id"), it, download.length())
                } }
                        app.history.saveMessage(uid, message)
                        }
                    } finally {
                        download.delete()
                    }
                    }
                }
                // The cursor advances after each item, not each page, so an interrupted pass
                // resumes after the last handled item.
                app.history.cloud(uid, id, item)
                after = item["revision"].asLong
                app.history.cloud(uid, "cursor", obj("revision" to after))
            }
            more = page.b("more")
            pages++
        } while (more && pages < 50)

        // Передаём на сервер локальные удаления.
        for (id in app.history.allDeleted(uid)) {
            checkAccount(uid)
            val already = app.history.cloud(uid, id)
            if (already != null && already.b("deleted")) continue
            api.requestRaw("/api/history-cloud/messages/$id/delete", obj())
            app.history.cloud(uid, id, obj("deleted" to true))
        }

        // Выгружаются только сообщения, которых ещё нет в копии, не больше 10 за проход.
        // Ошибка одного сообщения не останавливает остальные, кроме заполненной копии (507).
        var uploaded = 0
        var failure: Exception? = null
        for (message in app.history.allMessages(uid)) {
            checkAccount(uid)
            val id = message.s("id")
            // Any cloud record, deleted or not, means the message needs no upload.
            if (app.history.cloud(uid, id) != null) continue
            // The eleventh candidate sets more and ends the loop, leaving the rest for the next
            // pass.
            if (uploaded >= 10) { more = true; break }
            val upload = File.createTempFile("history-cloud-upload-", ".tmp", app.cacheDir)
            try {
            val attachment = message["attachment"]?.takeUnless(JsonElement::isJsonNull)?.asJsonObject
            val attachmentBytes = attachment?.get("size")?.asLong ?: 0L
            // Сверх размера вложения в кэше должно оставаться 128 МиБ.
            if (app.cacheDir.usableSpace <= attachmentBytes + 128L * 1024L * 1024L) {
                throw IllegalArgumentException("Недостаточно места для облачной копии")
            }
            val attachmentInput = attachment?.let {
                // An attachment not yet on the device fails only this message; the loop moves on.
                app.history.openFile(uid, it.s("id")) ?: throw IllegalStateException("Ожидаем загрузку вложения")
            }
            attachmentInput.use { source ->
                upload.outputStream().use {
                    CloudBackupCore.write(it, uid, master, message, source)
                }
            }
            // Reserves space for the encrypted size; an existing reply means the server already
            // holds it, so no PUT is made.
            val reservation = api.requestRaw(
                "/api/history-cloud/messages/$id/reserve",
                obj("size" to upload.length())
            ).asJsonObject
            val item = if (reservation.b("existing")) reservation else transfer.newCall(
                requestBuilder(uid, "/uploads/${reservation.s("token")}")
                    .put(upload.asRequestBody("application/octet-stream".toMediaType()))
                    .build()
            ).execute().use {
                if (!it.isSuccessful) throw ApiException(it.code, "Не удалось сохранить облачную копию")
                CryptoCore.parse(it.body!!.string())
            }
            checkAccount(uid)
            if (item!!.b("deleted")) app.history.remove(uid, id)
            app.history.cloud(uid, id, obj("deleted" to item.b("deleted")))
            uploaded++
            } catch (e: Exception) {
                // Only the first error is kept; a 507 also stops further uploads.
                if (failure == null) failure = e
                if (e is ApiException && e.status == 507) break
            } finally { upload.delete() }
        }
        // Thrown after the loop, so earlier uploads are already recorded; the quota refresh and
        // the warned reset are skipped.
        if (failure != null) throw failure
        val current = api.requestRaw("/api/history-cloud/status").asJsonObject
        used = current["used"].asLong
        limit = current["limit"].asLong
        status = if (more) "Сохраняем переписку…"
        else "Переписка сохранена. Восстановим её после входа."
        if (more) previous = 0L
        warned = false
        } finally { master.fill(0) }
    }

    // Uses push:account, or else the current user id; it must equal uid, and any current user must
    // match too. A mismatch throws IllegalStateException, which sync reports as the generic
    // failure.
    private fun checkAccount(uid: String) {
        // Аккаунт может смениться на паузе между сетевыми шагами.
        val account = app.store.get("push:account") ?: app.me?.s("id")
        check(account == uid && (app.me == null || app.me?.s("id") == uid)) { "Аккаунт изменился" }
    }

    // Used for raw binary transfers; path is appended under /api/history-cloud, and the account
    // header carries uid.
    private fun requestBuilder(uid: String, path: String): Request.Builder = Request.Builder()
        .url("$ORIGIN/api/history-cloud$path")
        .header("Origin", ORIGIN)
        .header("X-JVRight-Account", uid)
}
