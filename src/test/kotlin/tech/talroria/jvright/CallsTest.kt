/*
 * Tests calls end to end under Robolectric: the app is signed in, and a Peer on the server
 * replacement rings, accepts, joins rooms or votes as the other side. step() advances the fake
 * clock by 100 ms and acts as Android's service manager. It passes each started CallService intent
 * to the running call or to a freshly built service, and destroys services that stopped
 * themselves. await() repeats step until a condition holds, and the tests check app.call, its
 * LiveKit room and the recorded intents' extras. The Encoders and EncoderSurface shadows give the
 * recording test H.264 and AAC encoders, whose surface frames arrive through EGL presentation
 * times.
 */
package tech.talroria.jvright

import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.provider.MediaStore
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.Surface
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import tech.talroria.jvright.stub.backdateChannelRoom
import tech.talroria.jvright.stub.setRecordingLimit

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * The services this test built that are still running; step drops and destroys those that
     * stopped themselves.
     */
    private val services = mutableListOf<ServiceController<CallService>>()
    /**
     * Every service intent the app started, in order; the tests read the last one's target, kind
     * and key extras.
     */
    private val started = mutableListOf<Intent>()
    /**
     * A call counts as live only once its status shows the connected, protected text, not while it
     * is still connecting.
     */
    private val live get() = app.call?.status == "В разговоре · защищено"
    /**
     * The peer rings with this pair's public key, so a test can derive the same call key the app
     * passes to its service.
     */
    private val callerPair = CryptoCore.ecPair()

    /**
     * Clears the join delay and ends any call still running, then steps once so its service can
     * stop; this keeps one test's call from reaching the next.
     */
    @After fun endCalls() { Room.joinDelay = 0; app.call?.end(""); step() }

    /** A slice of fake time; services start and stop as on Android. */
    private fun step() {
        advance(100)
        shadowOf(app).nextStartedService?.let { intent ->
            started += intent
            val running = app.call
            // An intent with an action while a call is running is handed to that call as a
            // command, with start id 2. Any other intent builds, creates and starts a new service
            // with start id 1.
            if (running != null && intent.action != null) running.onStartCommand(intent, 0, 2)
            else services += Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1)
        }
        // A service that called stopSelf is removed from the list and destroyed, as Android does
        // after such a stop.
        services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { services -= it; it.destroy() }
    }

    private fun await(what: String, condition: () -> Boolean) {
        // A real-time limit of 20 seconds, however much fake time the steps move.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            step()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what; the screen: ${current?.let { texts(it.window.decorView) }}")
    }

    private fun NativeActivity.awaitText(text: String) = await("\"$text\"") { shows(text) }

    /**
     * Makes anna and a friend with the given name and befriends them, the friend asking first,
     * then signs anna in; returns her activity and the friend's Peer.
     */
    private fun friends(name: String): Pair<NativeActivity, Peer> {
        val (a, user, password) = account("anna")
        val b = account(name).first
        befriend(b, a)
        return signIn(user, password) to Peer(b)
    }

    /**
     * The call as the server reports it to the peer through a poll, with fields such as state,
     * reason and public_key.
     */
    private fun Peer.call(id: String) = request("/api/calls/poll", obj("call_id" to id)).asJsonObject.getAsJsonObject("call")

    /**
     * Rings the signed-in user with callerPair's public key and returns the new call's id.
     */
    private fun Peer.ring() = request("/api/calls", obj("user_id" to app.uid(), "public_key" to CryptoCore.directPublic(callerPair))).asJsonObject.s("id")

    /** The peer calls; the open app answers. */
    private fun answered(activity: NativeActivity, peer: Peer): String {
        val id = peer.ring()
        activity.awaitText("Входящий звонок")
        activity.click("Принять")
        // Waits past the connecting stage until the status shows the connected text.
        await("the call") { live }
        return id
    }

    /** The peer joins the call's room as its LiveKit client would, with the token from [path]. */
    private fun Peer.join(path: String) = LiveKit.create(app).also { room ->
        val access = request(path, obj()).asJsonObject
        // Blocks until the peer's room connects with the address and token the server issued for
        // that path.
        runBlocking { room.connect(access.s("url"), access.s("token")) }
    }

    /** A notification's intent, handed to the open activity. */
    private fun NativeActivity.reopen(intent: Intent) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(this, intent)

    /** Creates a server and joins its voice channel; the channel's id. */
    private fun joinVoice(activity: NativeActivity): String {
        // Names the new server "Наш" through the dialog, then taps the voice channel row once it
        // appears.
        activity.click("Создать сервер")
        dialog().answer("Наш")
        activity.awaitText("Голосовой канал")
        activity.tap("Голосовой")
        await("the channel call") { live }
        // The channel id comes from the target extra of the last service intent, which is the one
        // that started the channel call.
        return started.last().getStringExtra("target")!!
    }

    @Test
    fun callingAFriendRingsCancelsConnectsAndEndsForBoth() {
        val (activity, peer) = friends("boris")
        activity.hold("Boris", 1)
        activity.awaitText("Звоним…")
        // The first outgoing call's id, read while it rings, so the server's record can be checked
        // after cancelling.
        val first = app.ringingId!!
        activity.click("Отменить")
        activity.awaitText("Друзья")
        assertEquals("cancelled", peer.call(first).s("reason"))
        // The missed call's row in the chat calls again.
        activity.tap("Boris")
        activity.awaitText("Звонок без ответа")
        activity.click("Позвонить снова")
        activity.awaitText("Звоним…")
        val id = app.ringingId!!
        val pair = CryptoCore.ecPair()
        // The peer accepts with a key pair of its own. The app's key must then equal directKey of
        // the peer's pair, the public key the server holds for the call, and the call id.
        peer.request("/api/calls/$id/accept", obj("public_key" to CryptoCore.directPublic(pair)))
        await("the call") { live }
        assertEquals(CryptoCore.directKey(pair, peer.call(id).s("public_key"), id), started.last().getStringExtra("key"))
        activity.awaitText("Завершить")
        activity.click("Завершить")
        // Both sides must agree: the app has no call left and the server marks the call ended.
        await("the end there") { app.call == null && peer.call(id).s("state") == "ended" }
    }

    @Test
    fun anIncomingCallIsDeclinedOrAcceptedAndEndsWithThePeer() {
        val (activity, peer) = friends("vera")
        val declined = peer.ring()
        activity.awaitText("Входящий звонок")
        activity.click("Отклонить")
        activity.awaitText("Друзья")
        assertEquals("declined", peer.call(declined).s("reason"))
        val id = answered(activity, peer)
        // Here the app answered, so the expected key combines callerPair with the public key the
        // server now holds from the app's answer.
        assertEquals(CryptoCore.directKey(callerPair, peer.call(id).s("public_key"), id), started.last().getStringExtra("key"))
        peer.request("/api/calls/$id/end", obj("reason" to "ended"))
        await("the end here") { app.call == null }
    }

    @Test
    fun aPushedCallRingsInANotificationUntilAnsweredOrDeclined() {
        val (activity, peer) = friends("gleb")
        // Stops the activity so that the call is shown as a pushed notice rather than on screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity)
        // Rings, then enqueues the incoming-call worker for this user as a push would, and waits
        // for the notification tagged with the user and the call id. Returns the id and a lookup
        // that reads that notification again.
        fun pushed(): Pair<String, () -> Notification?> {
            val id = peer.ring()
            app.messageNotices.enqueue(IncomingCallWorker::class.java, app.uid(), "call" to id)
            val shown = { notifications().getNotification("incoming:${app.uid()}:$id", 418) }
            await("notice") { shown() != null }
            return id to shown
        }
        val (answered, first) = pushed()
        assertEquals("Gleb", first()!!.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(first()!!.fullScreenIntent)
        // Accepts as the app's own user through a second session, as another of that person's
        // devices would; the notice must then go away.
        Peer(app.uid()).request("/api/calls/$answered/accept", obj("public_key" to CryptoCore.directPublic(CryptoCore.ecPair())))
        await("no notice") { first() == null }
        val (declined, second) = pushed()
        // Sends the pending intent of the notice's "Отклонить" action, as a tap on that button
        // would.
        second()!!.actions.first { it.title == "Отклонить" }.actionIntent.send()
        await("the decline") { second() == null && peer.call(declined).s("reason") == "declined" }
    }

    @Test
    fun telecomHoldsTheCallMutesAndHangsUpForBoth() {
        val (activity, peer) = friends("dina")
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val id = peer.ring()
        activity.awaitText("Входящий звонок")
        // Telecom reports the incoming call, and allowing it yields the app's Connection.
        val connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        assertEquals(Connection.STATE_RINGING, connection.state)
        // The connection's address carries the caller's id.
        assertEquals("sip:${peer.id}@messenger.example", connection.address.toString())
        activity.click("Принять")
        // Accepting on screen must also make the Telecom connection active, once the call has a
        // room.
        await("Telecom") { connection.state == Connection.STATE_ACTIVE && app.call?.room != null }
        // Telecom holds the audio focus, not the call's audio switch.
        assertNotEquals(AudioManager.MODE_IN_COMMUNICATION, app.getSystemService(AudioManager::class.java).mode)
        val local = app.call!!.room!!.localParticipant
        // Feeds the connection a system audio state with the earpiece route and the given mute
        // flag.
        @Suppress("DEPRECATION") fun system(muted: Boolean) = connection.onCallAudioStateChanged(CallAudioState(muted, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE))
        // An unmuted state keeps the microphone on; one step is enough for it to take effect.
        system(false); step()
        assertTrue(local.isMicrophoneEnabled)
        system(true)
        await("mute") { !local.isMicrophoneEnabled }
        // Hanging up through Telecom ends the call on the server too, and the connection records a
        // local disconnect cause.
        connection.onDisconnect()
        await("the end") { app.call == null && peer.call(id).s("state") == "ended" }
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
    }

    @Test
    fun aVoiceChannelJoinsWithTheServersMediaKey() {
        val (_, activity) = signedIn()
        joinVoice(activity)
        // A channel call is started with kind "channel" and the server's media key instead of a
        // per-call key.
        assertEquals("channel", started.last().getStringExtra("kind"))
        assertEquals(app.mediaKey(app.serverId!!), started.last().getStringExtra("key"))
        activity.awaitText("В разговоре · защищено")
        // Leaves through the end action of the call service's foreground notification.
        shadowOf(app.call!!).lastForegroundNotification.actions.single { it.title == "Завершить" }.actionIntent.send()
        await("leaving") { app.call == null }
        // A device without the server's key can't join its calls.
        app.store.put("media:${app.uid()}:${app.serverId}", null)
        activity.click("Наш")
        activity.awaitText("Голосовой канал")
        activity.tap("Голосовой")
        activity.awaitText("Ключа этого сервера нет на устройстве")
    }

    @Test
    fun aCallStartsOnceAndEndsOnALostLinkASlowJoinOrTheBasePlansHour() {
        val (_, activity) = signedIn()
        joinVoice(activity)
        val call = app.call!!
        val room = call.room!!
        // Starting the same intent again must leave the same call and the same room in place.
        activity.startForegroundService(started.last())
        step()
        assertSame(call, app.call)
        assertSame(room, call.room)
        // Pushes a room event straight into the room's event flow, then steps so the call can
        // react.
        fun emit(event: RoomEvent) { room.events.tryEmit(event); step() }
        emit(RoomEvent.Reconnecting(room))
        assertEquals("Переподключение…", call.status)
        emit(RoomEvent.Reconnected(room))
        // A minute after reconnecting, the call is still live.
        advance(61_000)
        assertTrue(live)
        emit(RoomEvent.Reconnecting(room))
        // Staying in the reconnecting state for more than a minute ends the call with the message
        // below.
        advance(61_000)
        await("the end") { app.call == null && activity.shows("Не удалось восстановить соединение за минуту") }
        // A join that gets no answer in 45 seconds ends the call too.
        Room.joinDelay = 60_000
        activity.click("Наш")
        activity.awaitText("Голосовой канал")
        activity.tap("Голосовой")
        await("the join") { app.call != null }
        advance(46_000)
        await("the join's end") { app.call == null && activity.shows("Не удалось подключиться") }
        Room.joinDelay = 0
        val target = joinVoice(activity)
        // Moves the channel room's start an hour earlier on the server, which must end the call
        // with the hour-limit message.
        server.backdateChannelRoom(target, 3_600_000)
        await("the hour's end") { app.call == null && activity.shows("Час базового тарифа завершён") }
    }

    @Test
    fun theCallScreenSwitchesDevicesAndSharesTheScreen() {
        // Declares telephony, so the earpiece is an available output.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val (activity, peer) = friends("nina")
        answered(activity, peer)
        activity.awaitText("В разговоре · защищено")
        val call = app.call!!
        val local = call.room!!.localParticipant
        // The screen opened before the room was joined; the control shows on it once the earpiece can be used.
        await("the speaker control") { runCatching { activity.view<View>("Динамик") }.isSuccess }
        // The current route is remembered, so the click is checked as a change in whichever
        // direction it goes.
        val atEar = call.atEar
        activity.click("Динамик")
        await("the speaker") { call.atEar != atEar }
        activity.click("Микрофон")
        await("the mute") { !local.isMicrophoneEnabled }
        activity.click("Камера")
        await("the camera on") { local.isCameraEnabled && !call.audioOnly }
        activity.click("Камера")
        await("the camera off") { call.audioOnly }
        // Opens the quality dialog and checks how many choices it offers, picks one, then answers
        // the capture prompt with an empty intent.
        fun share(choices: Int, which: Int) {
            activity.click("Демонстрация экрана")
            val quality = dialog("Демонстрация экрана")
            assertEquals(choices, shadowOf(quality).items.size)
            quality.choose(which)
            activity.result(Intent())
            await("the share") { local.isScreenShareEnabled }
        }
        share(1, 0)
        // On the base plan there is one choice, and it captures at a height of 720.
        assertEquals(720, call.room!!.screenShareCapture.captureParams.height)
        activity.click("Демонстрация экрана")
        await("no share") { !local.isScreenShareEnabled }
        // Switching the user to Plus on the server must reach the call. After that three choices
        // are offered, and the third captures 1440 lines at a maximum of 8,000,000 bit/s.
        server.setPlus(app.uid(), true)
        await("the plan") { call.plus }
        share(3, 2)
        assertEquals(1440, call.room!!.screenShareCapture.captureParams.height)
        assertEquals(8_000_000, call.room!!.screenSharePublish.videoEncoding!!.maxBitrate)
        activity.click("Друзья")
        activity.awaitText("Найти")
        // Delivers the foreground notification's saved content intent to the open activity, which
        // must bring back the call screen.
        activity.reopen(shadowOf(shadowOf(call).lastForegroundNotification.contentIntent).savedIntent)
        activity.awaitText("Завершить")
    }

    @Test
    fun thePeersCameraOpensInTheViewerAndItsVoiceFollowsTheSpeakers() {
        val (activity, peer) = friends("vera")
        val id = answered(activity, peer)
        // With speakers muted, the peer's voice is expected to arrive at volume 0.
        app.speakersMuted = true
        val room = peer.join("/api/calls/$id/token")
        runBlocking { room.localParticipant.setMicrophoneEnabled(true); room.localParticipant.setCameraEnabled(true) }
        activity.awaitText("Смотреть видео")
        // The audio track of the only remote participant, found among its track publications.
        val voice = app.call!!.room!!.remoteParticipants.values.single().trackPublications.values.firstNotNullOf { it.track as? RemoteAudioTrack }
        assertEquals(0.0, voice.volume, 0.0)
        activity.click("Смотреть видео")
        val viewer = ShadowDialog.getLatestDialog()
        // The viewer dialog must be showing and include the call's title among its texts.
        assertTrue(viewer.isShowing && texts(viewer.window!!.decorView).contains(app.call!!.title))
        viewer.dismiss()
        room.disconnect()
        // Once the peer disconnects, the control for watching video must disappear.
        await("the peer's leaving") { !activity.shows("Смотреть видео") }
    }

    @Test
    @Config(shadows = [Encoders::class, EncoderSurface::class])
    fun recordingWaitsForConsentRunsAndStopsOnRosterLimitOrRefusal() {
        // Registers the shadow encoders before anything queries the codec list.
        Encoders.install()
        val (_, activity) = signedIn()
        // Gives StatFs queries on the files directory a fixed size and free space.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        // Sets this user's recording limit on the server to 5,000.
        server.setRecordingLimit(app.uid(), 5_000)
        val target = joinVoice(activity)
        val peer = Peer(account("boris").first)
        // The peer joins the server with an invite code that the app's own user fetches through a
        // second session.
        peer.request("/api/join", obj("code" to Peer(app.uid()).request("/api/servers/${app.serverId}/invite").asJsonObject.s("code")))
        val room = obj("kind" to "channel", "target" to target)
        // The peer's billing check keeps it in the room.
        fun recording() = peer.request("/api/billing/room", room).asJsonObject.get("recording").takeIf { it.isJsonObject }?.asJsonObject
        // A first billing check puts the peer in the room before recording is requested.
        recording()
        val call = app.call!!
        // Asks to record through the confirmation dialog, then waits until the call awaits consent
        // and the server shows a pending recording.
        fun record() {
            activity.click("Записать конференцию")
            dialog("Запись конференции").press()
            await("the request") { call.recording.label == "Ожидаем согласие участников…" && recording()?.s("state") == "pending" }
        }
        record()
        // The peer now joins the room, which changes the roster while consent is pending.
        val peerRoom = peer.join("/api/channels/$target/token")
        // Room events reach the call at once; the next billing check clears the message.
        assertTrue(call.recording.label.startsWith("Состав участников изменился"))
        await("the server's stop") { recording() == null }
        record()
        // The peer's accepting vote lets the recorder start at 720p, up to 30 frames per second.
        peer.request("/api/recording/${recording()!!.s("id")}/vote", obj("accept" to true))
        await("the recorder") { call.recording.label == "● Идёт запись · 720p · до 30 кадров/с" }
        // Recording stops once the limit set above is used up, and the same notice text is posted
        // as notification 620's text.
        await("the base plan's limit") { recording() == null && app.recordingNotice.endsWith("30 минут записи базового тарифа завершены") }
        assertEquals(app.recordingNotice, notifications().getNotification(620).extras.getString(Notification.EXTRA_TEXT))
        // Exactly one recording file exists, and it is not empty.
        assertTrue(app.recordings.list().single().length() > 0)
        peer.request("/api/recording/request", room)
        activity.awaitText("Участник просит записать конференцию")
        // Refuses the peer's request through the "Отказать" action of notification 410, which must
        // clear the server's recording.
        notifications().getNotification(410).actions.single { it.title == "Отказать" }.actionIntent.send()
        await("the refusal") { recording() == null }
        peerRoom.disconnect()
    }

    @Test
    fun aDeviceWithoutAnEncoderForTheQualitySaysSo() {
        // The recorder reports through its callback, and the future holds that report for a
        // bounded wait.
        val result = CompletableFuture<Pair<File?, String?>>()
        // No encoder is installed in this test, so asking for 1920×1080 at 60 frames must yield no
        // file and the message below.
        ConferenceRecorder(LiveKit.create(app), File(app.filesDir, "JVRight-0.mp4"), 1920, 1080, 60) { file, error -> result.complete(file to error) }.start()
        assertEquals(null to "На устройстве нет кодировщика выбранного качества. Выберите 720p.", result.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun recordingsAreExportedAndSavedToTheGallery() {
        val (_, activity) = signedIn()
        // Writes 600,000 random bytes under this user's recordings folder, so the list shows the
        // file.
        val file = File(app.filesDir, "recordings/${app.uid()}/JVRight-1.mp4").apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(600_000)) }
        activity.click("Профиль")
        activity.click("Записи конференций")
        activity.awaitText("JVRight-1.mp4")
        val resolver = shadowOf(app.contentResolver)
        val copy = ByteArrayOutputStream()
        val gallery = ByteArrayOutputStream()
        // Writes to the picked document's uri land in copy.
        resolver.registerOutputStream(Uri.parse("content://documents/1"), copy)
        // Fixes the id of the next MediaStore insert, so the gallery entry's uri is known in
        // advance and its bytes land in gallery.
        resolver.setNextDatabaseIdForInserts(0)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), gallery)
        activity.click("Сохранить в файл")
        activity.result(Intent().setData(Uri.parse("content://documents/1")))
        activity.awaitText("Файл сохранён: JVRight-1.mp4")
        // Export progress reads 100 once the copy is done.
        assertEquals(100, app.recordings.progress)
        assertArrayEquals(file.readBytes(), copy.toByteArray())
        activity.click("Сохранить в галерею")
        activity.awaitText("Сохранено в галерее · Movies/JVRight")
        assertArrayEquals(file.readBytes(), gallery.toByteArray())
        activity.click("Друзья")
        activity.awaitText("Найти")
        // The content intent of notification 620 must lead back to the recordings list.
        activity.reopen(shadowOf(notifications().getNotification(620).contentIntent).savedIntent)
        activity.awaitText("JVRight-1.mp4")
    }
}

/**
 * The test device's H.264 and AAC encoders: Robolectric's codecs, which copy each input to an
 * output. A frame swapped onto a video encoder's input surface becomes one input of that encoder.
 */
@Implements(MediaCodec::class)
class Encoders : ShadowMediaCodec() {
    /**
     * Shared by every codec: the last codec that created an input surface receives the frames.
     */
    companion object {
        private var surfaceInput: MediaCodec? = null
        /**
         * Adds an AVC encoder that takes surface input up to 1920×1080 at High profile, level 5.2.
         * AVC and AAC encoding are then backed by Robolectric's codec, which copies each 4096-byte
         * input into an output.
         */
        fun install() {
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel52 })).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true).setCapabilities(capabilities).build())
            listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC).forEach { addEncoder(it, CodecConfig(4096, 4096) { input, output -> output.put(input) }) }
        }
        /** One input of the surface's encoder at [micros]: a frame, or the stream's end. */
        fun frame(micros: Long, flags: Int = 0) {
            // Does nothing until some encoder has created an input surface.
            val codec = surfaceInput ?: return
            val index = codec.dequeueInputBuffer(0)
            // When no input buffer is free, the frame is dropped.
            if (index < 0) return
            // A plain frame is 64 zero bytes; any flagged input, such as the end of stream, is
            // empty.
            val size = if (flags == 0) 64 else 0
            codec.getInputBuffer(index)!!.put(ByteArray(size))
            codec.queueInputBuffer(index, 0, size, micros, flags)
        }
    }
    /**
     * The real MediaCodec this shadow is attached to.
     */
    @field:RealObject private lateinit var codec: MediaCodec
    /**
     * Makes this codec the receiver of surface frames and returns a Surface over a new
     * SurfaceTexture.
     */
    @Implementation protected fun createInputSurface(): Surface { surfaceInput = codec; return Surface(SurfaceTexture(0)) }
    /**
     * Ending the input stream queues an empty input with the end-of-stream flag at time 0.
     */
    @Implementation protected fun signalEndOfInputStream() = frame(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
}

/** The presentation time of each frame swapped onto an encoder's surface. */
@Implements(EGLExt::class)
class EncoderSurface {
    companion object {
        /**
         * Each presentation time becomes one encoder input, converted from nanoseconds to
         * microseconds; for example, 33,333,333 ns becomes 33,333 µs. It always reports success.
         */
        @JvmStatic @Implementation fun eglPresentationTimeANDROID(display: EGLDisplay, surface: EGLSurface, nanos: Long): Boolean { Encoders.frame(nanos / 1000); return true }
    }
}
