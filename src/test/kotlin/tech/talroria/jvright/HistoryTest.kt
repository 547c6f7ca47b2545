/*
 * Checks history mode, which keeps messages and files on the device: kept through sync, answered
 * offline, removals that stay removed, the password-sealed archive on import and export, and the
 * cloud copy with its space limit. Time is moved with advance to run the app's 10-second loop.
 * Helpers send pushes through MessagePushWorker, force a cloud sync and cut the network for a
 * block. Each test builds its history through server calls and HistoryArchiveCore or
 * CloudBackupCore, then compares what app.history returns.
 */
package tech.talroria.jvright

import android.app.NotificationManager
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import tech.talroria.jvright.stub.chatStore
import tech.talroria.jvright.stub.expireMessage
import tech.talroria.jvright.stub.newId
import tech.talroria.jvright.stub.setCloudLimit

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * Used both to write archives and to restore or export them; at 21 characters it passes the
     * 12-character minimum.
     */
    private val password = "long archive password"

    /**
     * Sends as the first user to the second and returns the new message's id; extra pairs go into
     * the same body.
     */
    private fun send(from: String, to: String, body: String, vararg extra: Pair<String, Any?>) =
        Peer(from).request("/api/direct/$to/messages", obj("body" to body, *extra)).asJsonObject.s("id")

    /** Runs a cloud sync as the loop starts it (without waiting out its one-minute spacing) and waits for its end. */
    private fun NativeApp.syncCloud(uid: String) = scope.launch { historyCloud.sync(uid, force = true) }.let { job -> waitFor("the cloud sync") { job.isCompleted } }

    /**
     * The text of the first notice on the "messages" channel, or null if there is none.
     */
    private fun notice() = notifications().allNotifications.firstOrNull { it.channelId == "messages" }?.text

    /**
     * Queues the push job in "show" mode for one message id, as a push would.
     */
    private fun NativeApp.push(account: String, message: String) =
        messageNotices.enqueue(MessagePushWorker::class.java, account, "mode" to "show", "message" to message)

    /** The device has no network: every new connection is refused (the JVM's default proxy selector, for this block only). */
    private fun <T> offline(block: () -> T): T {
        // The old selector is put back in finally, so later tests have the network even if the
        // block throws.
        val normal = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try { return block() } finally { ProxySelector.setDefault(normal) }
    }

    /**
     * Builds a message as the server sends it; the attachment is keyed by the message id and sized
     * by the sealed bytes, or absent without a file.
     */
    private fun message(id: String, chat: String, author: String, body: String, file: ByteArray?) =
        obj("id" to id, "chat" to chat, "body" to body, "created_at" to 1L).apply {
            add("author", obj("id" to author, "display_name" to "Boris"))
            add("attachment", file?.let { obj("id" to id, "name" to "encrypted.jve", "size" to it.size) })
        }

    /** Anna signs in, with Boris to write to her, and switches history mode on from her profile. */
    private fun historyOn(): Triple<String, NativeActivity, String> {
        val (a, activity) = signedIn()
        val b = account("boris").first
        activity.click("Профиль")
        // Turns history mode on from the profile page, as a user would.
        activity.click("Хранить сообщения и вложения на этом устройстве")
        return Triple(a, activity, b)
    }

    @Test
    fun historyModeKeepsMessagesAndFilesThroughSyncAndAnswersFromTheDeviceOffline() {
        val (a, activity, b) = historyOn()
        assertEquals("true", app.store.get("history-mode:$a"))
        val text = send(b, a, "Привет из истории")
        // The file's bytes are not uploaded yet, so the device must not keep this message.
        val file = send(b, a, "Файл", "attachment_pending" to true)
        // The push job shows the message and keeps it; the file's message waits for its bytes.
        app.push(a, text)
        waitFor("the notice") { notice() == "Привет из истории" }
        waitFor("the kept message") { app.history.message(a, text) != null }
        assertNull(app.history.message(a, file))
        // 3000 bytes counting 0 to 255 and wrapping, easy to compare once kept.
        val sealed = ByteArray(3000) { it.toByte() }
        Peer(b).raw("/api/chats/encrypted/$file/attachments", "POST", sealed)
        // The 10-second loop brings the message once its bytes arrived, with the file (its size checked).
        advance(10_000)
        waitFor("the kept file") { app.history.openFile(a, file)?.use { it.readBytes() }?.contentEquals(sealed) == true }
        // The kept message carries its attachment, keyed by the message id.
        assertEquals(file, app.history.message(a, file)!!.getAsJsonObject("attachment").s("id"))
        // The server no longer keeps the text: the push lookup takes the device's copy.
        server.expireMessage(text)
        // Clears the first notice, so the next read can only see the one shown from the device.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.push(a, text)
        waitFor("the notice from the device") { notice() == "Привет из истории" }
        offline {
            // A new client on the same store and history must answer from the device while every
            // connection fails.
            val api = NativeApi(app.store, history = app.history)
            val chat = runBlocking { api.request("/api/direct/$b/messages") }.asJsonArray.map { it.asJsonObject.s("body") }
            assertEquals(listOf("Привет из истории", "Файл"), chat)
            assertEquals(a, runBlocking { api.request("/api/me") }.asJsonObject.s("id"))
            // Without history mode nothing is answered from the device.
            app.store.put("history-mode:$a", null)
            assertThrows(IOException::class.java) { runBlocking { NativeApi(app.store, history = app.history).request("/api/me") } }
        }
    }

    @Test
    fun aMessageRemovedFromThisDeviceStaysRemovedAfterTheNextSync() {
        val (a, user, pass) = account("anna")
        val b = account("boris").first
        befriend(a, b)
        val early = send(b, a, "Ранний ответ")
        send(b, a, "Остаётся")
        val activity = signIn(user, pass)
        activity.tap("Boris")
        activity.sees("Ранний ответ")
        // Removed while history mode is off: the device keeps the id.
        activity.hold("Ранний ответ", 1)
        waitFor("the removal") { app.history.deleted(a, early) }
        // The first sync in history mode starts from the beginning and still leaves it out.
        app.store.put("history-mode:$a", "true")
        val later = send(b, a, "Позже")
        advance(10_000)
        activity.sees("Позже")
        assertFalse(activity.shows("Ранний ответ"))
        assertNull(app.history.message(a, early))
        // Removed in history mode: it goes from the page at once, and a further sync does not bring it.
        activity.hold("Позже", 1)
        // Waits until the removed message is gone from the page.
        activity.sees("Позже", present = false)
        send(b, a, "Новое")
        advance(10_000)
        activity.sees("Новое")
        assertFalse(activity.shows("Позже") || activity.shows("Ранний ответ"))
        assertNull(app.history.message(a, later))
        // Removals touch only the held messages; the rest of the chat stays.
        assertTrue(activity.shows("Остаётся"))
    }

    @Test
    fun theArchiveRestoresOnlyForItsAccountAndItsPasswordAndExportsEveryMessageFileAndRemoval() {
        val (a, activity) = signedIn()
        val b = account("boris").first
        // A message the server no longer keeps the text of: the archive's copy is all there is.
        val id = send(b, a, "Из архива").also { server.expireMessage(it) }
        // An id the server never had; the archive holds only its removal.
        val gone = newId()
        // 600,000 bytes, split at 524,288 into chunks of 524,288 and 75,712 bytes.
        val bytes = ByteArray(600_000) { (it % 251).toByte() }
        // The archive another device of an account exported: one message with a file of two chunks and one removal.
        fun archive(owner: String) = File(app.cacheDir, "$owner.jvar").apply {
            outputStream().use { out -> HistoryArchiveCore.Writer(out, owner, password).run {
                record(obj("kind" to "message").also { it.add("value", message(id, "direct:$b", b, "Из архива", bytes)) })
                // Chunk offsets 0 and 524288; the second is cut at the file's end, 75,712 bytes,
                // and each is base64 in the record.
                listOf(0, 524288).forEach { at -> record(obj("kind" to "file", "id" to id, "offset" to at, "total" to bytes.size, "data" to CryptoCore.b64(bytes.copyOfRange(at, minOf(at + 524288, bytes.size))))) }
                record(obj("kind" to "deleted", "id" to gone))
                // finish closes the archive; without it, reading would not accept the file.
                finish()
            } }
        }
        // Picks the file, types the password, and waits for a non-blank status holding the
        // expected text.
        fun restore(file: File, secret: String, result: String) {
            activity.click("Профиль"); activity.click("Восстановить архив истории")
            activity.pick(file); dialog().answer(secret); waitFor("the restore") { activity.status.text.let { it.isNotBlank() && it.contains(result) } }
        }
        // An archive written for Boris's account is refused for Anna even with the right password.
        restore(archive(b), password, "Это не копия текущего аккаунта")
        val own = archive(a)
        restore(own, "wrong password 1", "")
        // The wrong password restored nothing.
        assertNull(app.history.message(a, id))
        restore(own, password, "История восстановлена")
        assertEquals("Из архива", app.history.message(a, id)!!.s("body"))
        assertArrayEquals(bytes, app.history.openFile(a, id)!!.use { it.readBytes() })
        // The removal record is restored as well, for an id the server never had.
        assertTrue(app.history.deleted(a, gone))
        // History mode's first sync brings the emptied message, which does not replace the restored copy.
        activity.click("Хранить сообщения и вложения на этом устройстве")
        advance(10_000)
        // The cursor is stored once the first sync is done, so the checks below run after it.
        waitFor("the first sync") { app.store.get("history-cursor:$a") != null }
        assertEquals("Из архива", app.history.message(a, id)!!.s("body"))
        assertArrayEquals(bytes, app.history.openFile(a, id)!!.use { it.readBytes() })
        // Export: a short password is refused before any file is asked for.
        activity.click("Сохранить архив истории"); dialog().answer("short")
        activity.waitText("минимум 12 символов")
        activity.click("Сохранить архив истории"); dialog().answer(password)
        val exported = File(app.cacheDir, "export.jvar")
        activity.pick(exported); activity.waitText("Архив сохранён")
        val records = mutableListOf<JsonObject>()
        // Reading needs the account id and password; each record reaches the callback in order.
        exported.inputStream().use { HistoryArchiveCore.read(it, a, password) { record -> records += record } }
        assertEquals(listOf("Из архива"), records.filter { it.s("kind") == "message" }.map { it.getAsJsonObject("value").s("body") })
        // The file records in order put back the original bytes.
        assertArrayEquals(bytes, records.filter { it.s("kind") == "file" }.flatMap { CryptoCore.unb64(it.s("data")).toList() }.toByteArray())
        assertEquals(listOf(gone), records.filter { it.s("kind") == "deleted" }.map { it.s("id") })
    }

    @Test
    fun theCloudCopyRestoresUploadsSendsRemovalsAndTellsOnceWhenFull() {
        val (a, activity, b) = historyOn()
        // The cloud key comes from the stored identity and the account id, as another device of
        // the account would derive it.
        val master = CloudBackupCore.key(CryptoCore.parse(app.store.get("identity:$a")!!), a)
        // Another device of the account saved a message with its file in the cloud copy.
        val old = newId()
        val bytes = ByteArray(5000) { (it * 7).toByte() }
        val blob = ByteArrayOutputStream().also { CloudBackupCore.write(it, a, master, message(old, "direct:$b", a, "Из облака", bytes), bytes.inputStream()) }.toByteArray()
        // Space is reserved for the blob's size first; the token allows one upload.
        val token = Peer(a).request("/api/history-cloud/messages/$old/reserve", obj("size" to blob.size)).asJsonObject.s("token")
        Peer(a).raw("/api/history-cloud/uploads/$token", "PUT", blob)
        val text = send(b, a, "В облако")
        // The 10-second loop syncs the history, then the cloud copy.
        advance(10_000)
        activity.sees("Переписка сохранена")
        // Usage is shown in whole megabytes against the 1024 MB quota.
        assertTrue(activity.shows("0 МБ из 1024 МБ"))
        assertEquals("Из облака", app.history.message(a, old)!!.s("body"))
        assertArrayEquals(bytes, app.history.openFile(a, old)!!.use { it.readBytes() })
        val cloud = synchronized(server.lock) { server.chatStore.clouds.getValue(a).items }
        val uploaded = synchronized(server.lock) { cloud.getValue(text).blob!! }
        // Decrypting needs the message id and master key; the file part goes into a throwaway
        // stream.
        assertEquals("В облако", CloudBackupCore.read(uploaded.inputStream(), a, text, master, ByteArrayOutputStream()).s("body"))
        // A removal on this device reaches the cloud copy.
        app.history.remove(a, text)
        app.syncCloud(a)
        assertTrue(synchronized(server.lock) { cloud.getValue(text).deleted })
        // A full copy: the message shows in the status every time, as a toast once.
        server.setCloudLimit(a, 1)
        val more = send(b, a, "Не помещается")
        advance(10_000)
        waitFor("the new message") { app.history.message(a, more) != null }
        // Two syncs both hit the full copy, yet the toast is shown once while the status shows it
        // each time.
        repeat(2) { app.syncCloud(a) }
        activity.sees("Облачная копия заполнена")
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Облачная копия заполнена"))
        // The message that does not fit was never uploaded.
        assertFalse(synchronized(server.lock) { cloud.containsKey(more) })
    }
}
