/*
 * Drives the signed-in app under Robolectric against the in-process server while a second member
 * acts only through API calls, checking that direct and channel chats show, send, quote, remove,
 * mark read and carry files end to end. Most tests build a Direct fixture: it makes Anna and Boris
 * friends, signs Anna in, opens their chat and waits until her text key reaches the server, after
 * which Boris writes and reads through say, got and files. Attachments are checked by reopening
 * the sealed bytes with opened. The file picker is answered through the Picked provider, whose
 * files all live in one temporary directory shared by every test. Microphone and Speaker replace
 * recording and playback for the voice message.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.JsonObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import javax.crypto.Cipher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowViewRootImpl
import tech.talroria.jvright.stub.chatStore

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /** The other member: an API session with its own chat key, as that person's device holds it. */
    private fun member(name: String) = Peer(account(name).first).publishKey()

    /** The files among the chat's messages: descriptor and opened bytes. */
    private fun Peer.files(route: String, scope: String) = read(route, scope).filter { it.first.get("attachment")?.isJsonObject == true }.map { (message, plain) ->
        plain.getAsJsonObject("file") to opened(raw("/api/chats/encrypted/${message.s("id")}/attachments"), plain.getAsJsonObject("file"))
    }

    /** A (Anna) signed in on the app, a friend of B (Boris), with their direct chat open and A's key published. */
    private inner class Direct(history: Boolean = false) {
        /**
         * account gives a triple of id, login and password: the id names Anna on the server, and
         * the login and password sign the app in.
         */
        val a = account("anna")
        /**
         * Boris's key is published before Anna's app opens the chat, so the app can encrypt for
         * him.
         */
        val b = member("boris")
        /**
         * The route is Boris's side of the direct chat, so it is keyed by the other member, Anna.
         */
        val route = "/api/direct/${a.first}"
        /**
         * The scope is the context a payload is bound to; a message sealed for any other scope
         * shows as locked in this chat.
         */
        val scope = direct(a.first, b.id)
        val app: NativeActivity
        init {
            // The friendship must exist before sign-in so that Boris is listed for the tap below.
            befriend(a.first, b.id)
            app = signIn(a.second, a.third)
            // The window has the focus, as on a phone in use.
            Shadow.extract<ShadowViewRootImpl>(app.window.decorView.viewRootImpl).callWindowFocusChanged(true)
            // The flag is written before the chat opens, so the chat page already loads in history
            // mode.
            if (history) app.app.store.put("history-mode:${a.first}", "true")
            Robolectric.setupContentProvider(Picked::class.java, "picked")
            app.tap("Boris")
            // Boris can encrypt for Anna only after her key is on the server, so every test starts
            // only once it is there.
            keyed(a.first)
        }
        /**
         * Returns the server's JSON for the new message; callers read its id and created_at.
         */
        fun say(text: String) = b.send(route, scope, obj("body" to text))
        fun got() = b.read(route, scope)
        fun files() = b.files(route, scope)
        /**
         * Reads one array from the chat's activity, such as "typing" or "readers", as a list of
         * objects.
         */
        fun activity(key: String) = b.request("$route/activity").asJsonObject.getAsJsonArray(key).map { it.asJsonObject }
    }

    /**
     * Reads under server.lock, because the server's handlers change accounts while holding that
     * lock.
     */
    private fun keyed(uid: String) = waitTimed("the text key of $uid") { synchronized(server.lock) { server.accounts[uid]!!.publicKey != null } }

    /** Answers the file picker with content://picked/NAME. */
    private fun NativeActivity.pick(name: String) = pick(File(Picked.dir, name), Uri.parse("content://picked/$name"))

    @Test
    fun openingADirectChatShowsDecryptedMessagesQuotesLockedOnesAndTheMissedCallWithItsCallBack() = with(Direct()) {
        // The id of this message is what both quotes below point to.
        val first = say("Привет, Анна").s("id")
        // A payload quote over 300 characters is refused: the server's quote is shown, opened.
        val quote = obj("quoted" to true, "id" to first, "body" to "ы".repeat(301)).apply { add("author", obj("display_name" to "Vera")) }
        // reply_to_id makes the server attach its own quote of the first message, alongside the
        // one inside the payload.
        b.send(route, scope, obj("body" to "Как дела?").apply { add("reply", quote) }, "reply_to_id" to first)
        // Sealed for another scope, this message must show as the locked row rather than its text.
        b.send(route, "direct:elsewhere", obj("body" to "Не сюда"))
        // A calls B from another device and hangs up: a missed-call row.
        val call = Peer(a.first).request("/api/calls", obj("user_id" to b.id, "public_key" to CryptoCore.url(byteArrayOf(4) + ByteArray(64)))).asJsonObject
        Peer(a.first).request("/api/calls/${call.s("id")}/end", obj("reason" to "cancelled"))
        // All four rows must be on screen at once: the reply, the server's quote, the locked
        // message and the missed call.
        listOf("Как дела?", "↪ Boris: Привет, Анна", "🔒 Контекст сообщения не совпадает", "Звонок без ответа").forEach { app.sees(it) }
        app.click("Позвонить снова")
        // The cancelled call counts once, so two calls from Anna to Boris prove the call-back
        // button placed a new one.
        waitTimed("the call again") { synchronized(server.lock) { server.chatStore.calls.values.count { it.caller == a.first && it.callee == b.id } } == 2 }
    }

    @Test
    fun sendingInAChannelEncryptsForEveryMemberAndStopsOnLongTextsOrAMemberWithoutAKey() {
        val (a, user, password) = account("anna")
        val b = member("boris")
        val owner = Peer(a)
        // The response carries the new server's channels; the first channel is the one the app
        // opens.
        val club = owner.request("/api/servers", obj("name" to "Клуб", "media_key_hash" to "a".repeat(64))).asJsonObject
        val code = owner.request("/api/servers/${club.s("id")}/invite").asJsonObject.s("code")
        // Joining by the invite code makes Boris a member, so the app must encrypt for him too.
        b.request("/api/join", obj("code" to code))
        val channel = club.getAsJsonArray("channels")[0].asJsonObject.s("id")
        val route = "/api/channels/$channel"
        val app = signIn(user, password)
        app.click("Клуб")
        app.sees("общий")
        app.tap("общий")
        keyed(a)
        app.type("Сообщение", "Всем привет")
        app.click("Отправить")
        // Only a message Boris can open, with the body and Anna as author, counts as delivered.
        waitTimed("B reads it") { b.read(route, channel).any { it.second.s("body") == "Всем привет" && it.first.getAsJsonObject("author").s("id") == a } }
        // The draft is emptied only after a successful send.
        waitTimed("the draft clears") { app.view<EditText>("Сообщение").text.isEmpty() }
        // 2001 characters is one over the 2000 limit the refusal names, so nothing is sent.
        app.type("Сообщение", "ы".repeat(2001))
        app.click("Отправить")
        app.sees("До 2000 символов")
        // C joins without a chat key: nobody gets the message, and the draft stays.
        Peer(account("vera").first).request("/api/join", obj("code" to code))
        app.type("Сообщение", "Ещё одно")
        app.click("Отправить")
        app.sees("Не все участники подключили ключ чата")
        // The draft keeps the text, and Boris still holds only the first message, so neither the
        // too-long text nor this one reached him.
        assertEquals(listOf("Ещё одно", 1), listOf(app.view<EditText>("Сообщение").text.toString(), b.read(route, channel).size))
    }

    @Test
    fun aReplyCarriesItsQuoteInsideTheEncryptedPayload() = with(Direct(history = true)) {
        say("Как дела?")
        app.sees("Как дела?")
        // The first entry of the long-press menu starts a reply to the held message.
        app.hold("Как дела?", 0)
        app.sees("Ответ: Boris: Как дела?")
        app.type("Сообщение", "Хорошо")
        app.click("Отправить")
        waitTimed("B gets the reply") { got().any { it.second.s("body") == "Хорошо" } }
        // The quote inside Boris's decrypted copy holds quoted=true, the id of the first message,
        // its body and only the author's display name.
        assertEquals(obj("quoted" to true, "id" to got()[0].first.s("id"), "body" to "Как дела?", "author" to obj("display_name" to "Boris")), got()[1].second["reply"])
        app.sees("↪ Boris: Как дела?")
    }

    @Test
    fun removingAMessageDropsItFromThisDeviceOnly() = with(Direct()) {
        say("Только для тебя")
        say("Второе")
        app.sees("Второе")
        // The second entry of the long-press menu removes the message from this device.
        app.hold("Только для тебя", 1)
        // Without history mode too: later reloads from the server do not bring it back; the server and B keep it.
        waitTimed("removed") { !app.shows("Только для тебя") }
        // Sixty steps of 250 ms move 15 seconds of time forward, enough for the chat's reloads to
        // run, and the message must still stay away.
        repeat(60) { advance(250) }
        // Boris still reads both messages, so the removal never reached the server.
        assertEquals(listOf(false, true, 2), listOf(app.shows("Только для тебя"), app.shows("Второе"), got().size))
    }

    @Test
    fun typingShowsOnTheOtherSide() = with(Direct()) {
        // The field is focused before text goes in, so the change counts as typing in the open
        // chat.
        app.view<EditText>("Сообщение").apply { requestFocus(); setText("Пишу") }
        waitTimed("B sees A typing") { activity("typing").any { it.s("display_name") == "Anna" } }
        // Boris reports typing under his own client id, which the app must show as his typing
        // line.
        b.request("$route/typing", obj("typing" to true, "client_id" to "phone"))
        app.sees("Boris печатает…")
    }

    @Test
    fun theLastMessageOnScreenIsMarkedReadAndOwnMessagesShowTheirReaders() = with(Direct()) {
        // Anna's read marker must reach at least this time for the message to count as read.
        val sent = say("Прочитай")["created_at"].asLong
        // Anna does nothing: having the message on screen is enough to mark it read.
        waitTimed("A reads it") { activity("readers").any { it.s("user_id") == a.first && it["seen_at"].asLong >= sent } }
        app.type("Сообщение", "Прочитал")
        app.click("Отправить")
        app.sees("Прочитал")
        // Anna's own message shows no read mark until Boris has read it.
        assertTrue(!app.shows("Прочитано"))
        // Boris marks Anna's last message read, which must bring up the read mark on her side.
        b.request("$route/read", obj("message_id" to got().last().first.s("id")))
        app.sees("Прочитано")
    }

    @Test
    fun filesTravelSealedAndArePreviewedAndSavedWithTheOriginalBytes() = with(Direct()) {
        // 1,500,000 random bytes, so the file needs more than one chunk and any corruption shows
        // in the byte comparison.
        val photo = CryptoCore.random(1_500_000).also { File(Picked.dir, "cat.jpg").writeBytes(it) }
        app.click("Прикрепить файл")
        app.pick("cat.jpg")
        // The negative answer to the photo question still sends the file, with its original bytes
        // as checked below.
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        waitTimed("B gets the photo") { files().isNotEmpty() }
        val (file, bytes) = files().single()
        // One 16-byte tag per chunk: 1,500,000 bytes in two chunks make a sealed size of
        // 1,500,032.
        assertEquals(listOf("cat.jpg", "image/jpeg", photo.size + 2 * 16), listOf(file.s("name"), file.s("type"), got().single().first.getAsJsonObject("attachment")["size"].asInt))
        assertArrayEquals(photo, bytes)
        // An 8 by 6 PNG; a preview bitmap 8 wide proves the image was decoded and not only named.
        File(Picked.dir, "sun.png").outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.click("Прикрепить файл")
        app.pick("sun.png")
        // The lookup fails until the preview view exists, so it is wrapped in runCatching.
        waitTimed("the preview") { (runCatching { app.view<ImageView>("sun.png") }.getOrNull()?.drawable as? BitmapDrawable)?.bitmap?.width == 8 }
        // The first save button belongs to the photo, so the saved file must hold the photo's
        // bytes.
        app.click("Сохранить")
        app.pick("saved.jpg")
        app.sees("Файл сохранён")
        assertArrayEquals(photo, File(Picked.dir, "saved.jpg").readBytes())
    }

    @Test
    @Config(shadows = [Microphone::class, Speaker::class])
    fun aVoiceMessageIsRecordedSentAndPlayedWithItsDuration() = with(Direct()) {
        app.click("Голосовое сообщение")
        val draft = dialog().window!!.decorView
        // 4.5 seconds of recording make a name with 45xx ms and a shown length of 0:04.
        advance(4_500)
        fun press(text: String) = draft.find(Button::class.java) { it.text == text }!!.performClick()
        press("Остановить запись")
        press("Отправить")
        waitTimed("B gets the voice message") { files().isNotEmpty() }
        val (file, bytes) = files().single()
        // The name must be voice-, digits, then a 45NN ms length, with type audio/mp4; the failure
        // message prints the whole descriptor.
        assertTrue(file.toString(), file.s("name").matches(Regex("voice-\\d+-45\\d\\dms\\.m4a")) && file.s("type") == "audio/mp4")
        assertArrayEquals(Microphone.voice, bytes)
        app.sees("0:04")
        // Tells the shadow player the file lasts 4500 ms, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4_500, 0) }
        app.click("Прослушать голосовое сообщение")
        waitTimed("playback") { runCatching { app.view<View>("Приостановить голосовое сообщение") }.isSuccess }
        // Playback runs from a downloaded copy in the cache whose name starts with
        // native-download-, holding the recorded bytes.
        assertArrayEquals(Microphone.voice, app.cacheDir.listFiles()!!.single { it.name.startsWith("native-download-") }.readBytes())
    }

    @Test
    fun attachingStaysWithinThePlanAndAFailedUploadLeavesNoPendingMessage() = with(Direct()) {
        // True while the server holds no message by Anna; read under server.lock, as the handlers
        // write there.
        fun none() = synchronized(server.lock) { server.chatStore.messages.values.none { it.author == a.first } }
        // Closing the photo question sends nothing.
        File(Picked.dir, "cat.jpg").writeBytes(CryptoCore.random(1000))
        app.click("Прикрепить файл")
        app.pick("cat.jpg")
        // idle runs the looper, so any send the cancel could have started would already be
        // visible.
        dialog().cancel(); idle()
        assertTrue(!app.shows("Отправляем файл…"))
        // 25 MiB plus 1 KiB, 26,215,424 bytes, is over the free plan's limit and is refused in the
        // app before any upload.
        File(Picked.dir, "big.bin").writeBytes(ByteArray((25 shl 20) + 1024))
        app.click("Прикрепить файл")
        app.pick("big.bin")
        app.sees("Файл превышает лимит тарифа")
        assertTrue(none())
        // With Plus the app sends it, but the plan ends in between (handlers hold server.lock; the app runs on the looper).
        server.setPlus(a.first, true)
        app.click("Прикрепить файл")
        app.pick("big.bin")
        // Holding server.lock keeps the handlers waiting; wait(20) releases it briefly, letting
        // the upload create its pending message.
        synchronized(server.lock) {
            val deadline = System.currentTimeMillis() + 15_000
            // The loop stops once Anna's pending message exists, or after 15 seconds of wall time.
            while (none() && System.currentTimeMillis() < deadline) { idle(); (server.lock as Object).wait(20) }
            // Plus ends while the lock is still held, so the upload's next handler already sees
            // the free plan.
            server.setPlus(a.first, false)
        }
        // The server refuses the bytes with 413, and the app shows that code.
        app.sees("Не удалось отправить файл (413)")
        // The pending message the app created for the upload must be dropped from the server.
        waitTimed("the pending message is dropped") { none() }
    }
}

/** Opens sealed bytes chunk by chunk (the plain chunk and its 16-byte tag); nonce = 8-byte base + big-endian chunk index. */
private fun opened(sealed: ByteArray, file: JsonObject): ByteArray = (file["chunk"].asInt + 16).let { n -> (sealed.indices step n).withIndex().fold(ByteArray(0)) { out, (i, from) ->
    out + CryptoCore.aes(Cipher.DECRYPT_MODE, CryptoCore.unb64(file.s("key")), CryptoCore.unb64(file.s("nonce")) + ByteBuffer.allocate(4).putInt(i).array(), sealed.copyOfRange(from, minOf(from + n, sealed.size)))
} }

/** A microphone for MediaRecorder: what it "recorded" is in the file once recording stops. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    /**
     * 40,000 random bytes made once per run; both the upload and the playback copy are compared
     * with them.
     */
    companion object { val voice = CryptoCore.random(40_000) }
    /**
     * The real stop runs first, then the file at outputPath is filled, so the app finds the bytes
     * as soon as recording ends.
     */
    @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(voice) }
}

/** MediaPlayer's playback speed (native on a phone). */
@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() { @Implementation fun getPlaybackParams() = PlaybackParams() }

/** The documents app: names and types of the files picked or saved to; their bytes are in dir. */
class Picked : ContentProvider() {
    /**
     * Created once per test run and shared by every test, so files written by one test stay there
     * for the next.
     */
    companion object { val dir: File = Files.createTempDirectory("picked").toFile() }
    override fun onCreate() = true
    /**
     * The type comes from the name's extension; anything else, such as big.bin, is
     * application/octet-stream.
     */
    override fun getType(uri: Uri) = mapOf("jpg" to "image/jpeg", "png" to "image/png")[uri.path!!.substringAfterLast('.')] ?: "application/octet-stream"
    /**
     * Returns one row with only the display name, taken from the URI's last segment.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Nothing is stored through the provider itself: inserts return null, and updates and deletes
     * touch no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
