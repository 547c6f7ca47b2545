package tech.talroria.jvright

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import tech.talroria.jvright.AppHarness.Peer
import tech.talroria.jvright.AppHarness.account
import tech.talroria.jvright.AppHarness.click
import tech.talroria.jvright.AppHarness.server
import tech.talroria.jvright.AppHarness.shows
import tech.talroria.jvright.AppHarness.signIn
import tech.talroria.jvright.AppHarness.view
import tech.talroria.jvright.AppHarness.waitFor
import tech.talroria.jvright.AppHarness.waitText
import tech.talroria.jvright.stub.chatStore
import tech.talroria.jvright.stub.expireMessage
import tech.talroria.jvright.stub.newId
import tech.talroria.jvright.stub.setCloudLimit

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val password = "long archive password"

    @Before fun freshWorkManager() = AppHarness.freshWorkManager()

    /** Raw bytes to or from the API as the account's other device or person sends them. */
    private fun http(uid: String, path: String, method: String = "GET", body: ByteArray? = null): ByteArray {
        val request = Request.Builder().url("https://app.example$path").header("Cookie", "jvright_session=${server.signIn(uid)}").method(method, body?.toRequestBody())
        OkHttpClient().newCall(request.build()).execute().use { check(it.isSuccessful) { "${it.code}" }; return it.body!!.bytes() }
    }

    private fun send(from: String, to: String, body: String, vararg extra: Pair<String, Any?>) =
        Peer(from).request("/api/direct/$to/messages", obj("body" to body, *extra)).asJsonObject.s("id")

    /** Lets the fake clock run, so the app's timers (the 10-second sync, page loops) fire. */
    private fun tick(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /** Waits for the text while the page's own timers run. */
    private fun NativeActivity.sees(text: String, present: Boolean = true) = waitFor("\"$text\" ${if (present) "shown" else "gone"}") { tick(1); shows(text) == present }

    /** Runs a cloud sync as the loop starts it (without waiting out its one-minute spacing) and waits for its end. */
    private fun NativeApp.syncCloud(uid: String) = scope.launch { historyCloud.sync(uid, force = true) }.let { job -> waitFor("the cloud sync") { job.isCompleted } }

    private fun NativeApp.notice(): String? = shadowOf(getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.channelId == "messages" }?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun NativeApp.push(account: String, message: String) =
        messageNotices.enqueue(MessagePushWorker::class.java, account, "mode" to "show", "message" to message)

    /** The device has no network: every new connection is refused (the JVM's default proxy selector, for this block only). */
    private fun <T> offline(block: () -> T): T {
        val normal = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try { return block() } finally { ProxySelector.setDefault(normal) }
    }

    /** Types the value into the open question and continues. */
    private fun answer(value: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        fun field(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(dialog.window!!.decorView)!!.setText(value)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); AppHarness.idle()
    }

    /** Answers the file picker the page opened with the file (the host cannot open a file descriptor for writing, so a new file is handed over as a stream). */
    private fun NativeActivity.pick(file: File) {
        val started = shadowOf(this).nextStartedActivityForResult
        val uri = Uri.fromFile(file)
        if (started.intent.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)); AppHarness.idle()
    }

    private fun NativeActivity.tap(text: String, long: Boolean = false) {
        var target: View = view(text)
        while (!(if (long) target.isLongClickable else target.hasOnClickListeners())) target = target.parent as View
        if (long) target.performLongClick() else target.performClick(); AppHarness.idle()
    }

    private fun message(id: String, chat: String, author: String, body: String, file: ByteArray?) =
        obj("id" to id, "chat" to chat, "body" to body, "created_at" to 1L).apply {
            add("author", obj("id" to author, "display_name" to "Boris"))
            add("attachment", file?.let { obj("id" to id, "name" to "encrypted.jve", "size" to it.size) })
        }

    @Test
    fun historyModeKeepsMessagesAndFilesThroughSyncAndAnswersFromTheDeviceOffline() {
        val (a, user, pass) = account("anna")
        val b = account("boris").first
        val activity = signIn(user, pass)
        val app = activity.app
        activity.click("Профиль")
        activity.click("Хранить сообщения и вложения на этом устройстве")
        assertEquals("true", app.store.get("history-mode:$a"))
        val text = send(b, a, "Привет из истории")
        val file = send(b, a, "Файл", "attachment_pending" to true)
        // The push job shows the message and keeps it; the file's message waits for its bytes.
        app.push(a, text)
        waitFor("the notice") { app.notice() == "Привет из истории" }
        waitFor("the kept message") { app.history.message(a, text) != null }
        assertNull(app.history.message(a, file))
        val sealed = ByteArray(3000) { it.toByte() }
        http(b, "/api/chats/encrypted/$file/attachments", "POST", sealed)
        // The 10-second loop brings the message once its bytes arrived, with the file (its size checked).
        tick(10)
        waitFor("the kept file") { app.history.openFile(a, file)?.use { it.readBytes() }?.contentEquals(sealed) == true }
        assertEquals(file, app.history.message(a, file)!!.getAsJsonObject("attachment").s("id"))
        // The server no longer keeps the text: the push lookup takes the device's copy.
        server.expireMessage(text)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.push(a, text)
        waitFor("the notice from the device") { app.notice() == "Привет из истории" }
        offline {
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
        Peer(a).request("/api/friends", obj("user_id" to b)); Peer(b).request("/api/friends", obj("user_id" to a))
        val early = send(b, a, "Ранний ответ")
        send(b, a, "Остаётся")
        val activity = signIn(user, pass)
        val app = activity.app
        activity.tap("Boris")
        activity.sees("Ранний ответ")
        // Removed while history mode is off: the device keeps the id.
        activity.tap("Ранний ответ", long = true)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        waitFor("the removal") { app.history.deleted(a, early) }
        // The first sync in history mode starts from the beginning and still leaves it out.
        app.store.put("history-mode:$a", "true")
        val later = send(b, a, "Позже")
        tick(10)
        activity.sees("Позже")
        assertFalse(activity.shows("Ранний ответ"))
        assertNull(app.history.message(a, early))
        // Removed in history mode: it goes from the page at once, and a further sync does not bring it.
        activity.tap("Позже", long = true)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        activity.sees("Позже", present = false)
        send(b, a, "Новое")
        tick(10)
        activity.sees("Новое")
        assertFalse(activity.shows("Позже") || activity.shows("Ранний ответ"))
        assertNull(app.history.message(a, later))
        assertTrue(activity.shows("Остаётся"))
    }

    @Test
    fun theArchiveRestoresOnlyForItsAccountAndItsPasswordAndExportsEveryMessageFileAndRemoval() {
        val (a, user, pass) = account("anna")
        val b = account("boris").first
        val activity = signIn(user, pass)
        val app = activity.app
        val id = newId()
        val gone = newId()
        val bytes = ByteArray(600_000) { (it % 251).toByte() }
        // The archive another device of an account exported: one message with a file of two chunks and one removal.
        fun archive(owner: String) = File(app.cacheDir, "$owner.jvar").apply {
            outputStream().use { out -> HistoryArchiveCore.Writer(out, owner, password).run {
                record(obj("kind" to "message").also { it.add("value", message(id, "direct:$b", b, "Из архива", bytes)) })
                listOf(0, 524288).forEach { at -> record(obj("kind" to "file", "id" to id, "offset" to at, "total" to bytes.size, "data" to CryptoCore.b64(bytes.copyOfRange(at, minOf(at + 524288, bytes.size))))) }
                record(obj("kind" to "deleted", "id" to gone))
                finish()
            } }
        }
        fun restore(file: File, secret: String, result: String) {
            activity.click("Профиль"); activity.click("Восстановить архив истории")
            activity.pick(file); answer(secret); waitFor("the restore") { activity.status.text.let { it.isNotBlank() && it.contains(result) } }
        }
        restore(archive(b), password, "Это не копия текущего аккаунта")
        val own = archive(a)
        restore(own, "wrong password 1", "")
        assertNull(app.history.message(a, id))
        restore(own, password, "История восстановлена")
        assertEquals("Из архива", app.history.message(a, id)!!.s("body"))
        assertArrayEquals(bytes, app.history.openFile(a, id)!!.use { it.readBytes() })
        assertTrue(app.history.deleted(a, gone))
        // Export: a short password is refused before any file is asked for.
        activity.click("Сохранить архив истории"); answer("short")
        activity.waitText("минимум 12 символов")
        activity.click("Сохранить архив истории"); answer(password)
        val exported = File(app.cacheDir, "export.jvar")
        activity.pick(exported); activity.waitText("Архив сохранён")
        val records = mutableListOf<JsonObject>()
        exported.inputStream().use { HistoryArchiveCore.read(it, a, password) { record -> records += record } }
        assertEquals(listOf("Из архива"), records.filter { it.s("kind") == "message" }.map { it.getAsJsonObject("value").s("body") })
        assertArrayEquals(bytes, records.filter { it.s("kind") == "file" }.flatMap { CryptoCore.unb64(it.s("data")).toList() }.toByteArray())
        assertEquals(listOf(gone), records.filter { it.s("kind") == "deleted" }.map { it.s("id") })
    }

    @Test
    fun theCloudCopyRestoresUploadsSendsRemovalsAndTellsOnceWhenFull() {
        val (a, user, pass) = account("anna")
        val b = account("boris").first
        val activity = signIn(user, pass)
        val app = activity.app
        activity.click("Профиль")
        activity.click("Хранить сообщения и вложения на этом устройстве")
        val master = CloudBackupCore.key(CryptoCore.parse(app.store.get("identity:$a")!!), a)
        // Another device of the account saved a message with its file in the cloud copy.
        val old = newId()
        val bytes = ByteArray(5000) { (it * 7).toByte() }
        val blob = ByteArrayOutputStream().also { CloudBackupCore.write(it, a, master, message(old, "direct:$b", a, "Из облака", bytes), bytes.inputStream()) }.toByteArray()
        val token = Peer(a).request("/api/history-cloud/messages/$old/reserve", obj("size" to blob.size)).asJsonObject.s("token")
        http(a, "/api/history-cloud/uploads/$token", "PUT", blob)
        val text = send(b, a, "В облако")
        // The 10-second loop syncs the history, then the cloud copy.
        tick(10)
        activity.sees("Переписка сохранена")
        assertTrue(activity.shows("0 МБ из 1024 МБ"))
        assertEquals("Из облака", app.history.message(a, old)!!.s("body"))
        assertArrayEquals(bytes, app.history.openFile(a, old)!!.use { it.readBytes() })
        val cloud = synchronized(server.lock) { server.chatStore.clouds.getValue(a).items }
        val uploaded = synchronized(server.lock) { cloud.getValue(text).blob!! }
        assertEquals("В облако", CloudBackupCore.read(uploaded.inputStream(), a, text, master, ByteArrayOutputStream()).s("body"))
        // A removal on this device reaches the cloud copy.
        app.history.remove(a, text)
        app.syncCloud(a)
        assertTrue(synchronized(server.lock) { cloud.getValue(text).deleted })
        // A full copy: the message shows in the status every time, as a toast once.
        server.setCloudLimit(a, 1)
        val more = send(b, a, "Не помещается")
        tick(10)
        waitFor("the new message") { app.history.message(a, more) != null }
        repeat(2) { app.syncCloud(a) }
        activity.sees("Облачная копия заполнена")
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Облачная копия заполнена"))
        assertFalse(synchronized(server.lock) { cloud.containsKey(more) })
    }
}
