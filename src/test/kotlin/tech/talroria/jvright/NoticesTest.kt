/*
 * Robolectric tests of message push handling and the app's self-update. They cover decrypted
 * notifications, inline replies, the push job retry rules and sign-out, manifest checks, the
 * throttled automatic check, verification of the downloaded APK, and the licences and documents
 * screens. Push jobs are enqueued straight into WorkManager as MessagePushWorker with account,
 * mode, message and job input. The tests then watch the WorkInfo states and the notification
 * manager. Update tests change the shared server's manifest, which the @After hook clears. deliver
 * plays the platform's download service and APK parser, so the app's checksum and signature checks
 * run on a real file.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSigningInfo
import tech.talroria.jvright.stub.pushDevices

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    /**
     * WorkManager is looked up on each access, from the test application.
     */
    private val work get() = WorkManager.getInstance(app)

    /**
     * The update manifest lives on the shared server, so clearing it keeps one test's manifest out
     * of the next.
     */
    @After fun noUpdate() { server.updateManifest = null }

    /** The newest message of the peer's direct chat with the account. */
    private fun Peer.last(to: String) = request("/api/direct/$to/messages").asJsonArray.last().asJsonObject

    /** What the outside push service does (README): hands MessagePushWorker its input. */
    private fun push(account: String, mode: String, message: String, job: String? = null): UUID =
        OneTimeWorkRequestBuilder<MessagePushWorker>().setInputData(workDataOf("account" to account, "mode" to mode, "message" to message, "job" to job))
            .build().also { work.enqueue(it) }.id

    /**
     * This polls until the job reaches the state, then reads the WorkInfo once more and returns
     * it.
     */
    private fun finished(id: UUID, state: WorkInfo.State): WorkInfo {
        waitFor("work $state") { work.getWorkInfoById(id).get()?.state == state }
        return work.getWorkInfoById(id).get()!!
    }

    private fun notices() = notifications().allNotifications
    /**
     * Notifications appear after background work, so this waits for one with that title before
     * picking the first match.
     */
    private fun notice(title: String): Notification {
        waitFor("notification \"$title\"") { notices().any { it.title == title } }
        return notices().first { it.title == title }
    }

    /** Signs in a fresh account that gets a message from Oleg, and the id of that message. */
    private fun chatWithOleg(text: String): Triple<NativeActivity, Peer, String> {
        // Nina is the account signed in on the device. Oleg is only a Peer that publishes a key
        // and sends her an encrypted direct message.
        val (uid, username, password) = account("nina")
        val sender = Peer(account("oleg").first).publishKey()
        val activity = signIn(username, password)
        return Triple(activity, sender, sender.send("/api/direct/$uid", direct(sender.id, uid), obj("body" to text)).s("id"))
    }

    @Test fun signingInRegistersThisDeviceForPushes() {
        val (uid, username, password) = account("rita")
        signIn(username, password)
        // The account's push device list on the server must be exactly this device's id and
        // nothing else.
        waitFor("push registration") { server.pushDevices(uid) == listOf(app.history.device(uid)) }
        assertEquals(uid, app.messageNotices.account)
    }

    @Test fun aPushedMessageIsShownDecryptedAndItsNotificationOpensTheChat() {
        val (_, _, id) = chatWithOleg("Встречаемся в семь")
        // "show" mode asks the worker to fetch, decrypt and announce the message by id.
        push(app.uid(), "show", id)
        // The notification is titled with the sender's name and carries the decrypted text.
        val shown = notice("Oleg")
        assertEquals("Встречаемся в семь", shown.text)
        assertEquals("Ответить", shown.actions.single().title)
        // Tapping it opens the chat, which removes its notification.
        open(shadowOf(shown.contentIntent).savedIntent).waitText("Встречаемся в семь")
        waitFor("the notification removed") { notices().isEmpty() }
    }

    @Test fun aReplyTypedInTheNotificationIsSentEncryptedAndMarksTheChatRead() {
        val (_, sender, id) = chatWithOleg("Ты придёшь?")
        val uid = app.uid()
        push(uid, "show", id)
        val reply = notice("Oleg").actions.single()
        // The typed text is put under "reply", which has to match the key of the action's
        // RemoteInput.
        val typed = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence("reply", "Буду вовремя") }) }
        // The action intent is sent with the filled-in results, as the system would send it.
        reply.actionIntent.send(app, 0, typed)
        // The reply is on the server once the peer's newest message has the account as author.
        waitFor("the reply on the server") { sender.last(uid).getAsJsonObject("author").s("id") == uid }
        val (sent, plain) = sender.read("/api/direct/$uid", direct(sender.id, uid)).last()
        // The sent message refers to the message it answers, and the peer decrypts it to the typed
        // text.
        assertEquals(id, sent.getAsJsonObject("reply").s("id"))
        assertEquals("Буду вовремя", plain.s("body"))
        waitFor("the chat marked read") {
            // Replying also marks the chat read, so the account shows among the chat's readers.
            sender.request("/api/direct/$uid/activity").asJsonObject.getAsJsonArray("readers").any { it.asJsonObject.s("user_id") == uid }
        }
        assertTrue(notices().isEmpty())
    }

    @Test fun pushJobsFollowTheRetryRulesAndSigningOutStopsThem() {
        val (activity, sender, id) = chatWithOleg("Секрет")
        val uid = app.uid()
        // A message the server does not show (404) and a malformed id are final: nothing is announced.
        finished(push(uid, "show", "0".repeat(32)), WorkInfo.State.FAILED)
        finished(push(uid, "show", "not-a-message"), WorkInfo.State.FAILED)
        // A job for an account not signed in here succeeds without doing anything.
        finished(push(sender.id, "show", id), WorkInfo.State.SUCCEEDED)
        assertTrue(notices().isEmpty())
        // Without the chat key the message is announced plainly and tried again later.
        app.store.put("identity:$uid", null)
        // Enqueuing through messageNotices tags the job "account:<uid>", which the retry and
        // sign-out checks below query.
        app.messageNotices.enqueue(MessagePushWorker::class.java, uid, "mode" to "show", "message" to id)
        // Without the key, the notice is titled with the app name and shows only generic text.
        assertEquals("Новое сообщение", notice("JVRight").text)
        // ENQUEUED with runAttemptCount 1 means the first run ended in a retry.
        waitFor("a retry") { work.getWorkInfosByTag("account:$uid").get().any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        activity.click("Профиль")
        activity.click("Выйти")
        activity.waitText("Войти")
        // Signing out removes notifications, clears the push account and leaves every tagged job
        // finished.
        assertTrue(notices().isEmpty())
        assertEquals(null, app.messageNotices.account)
        assertTrue(work.getWorkInfosByTag("account:$uid").get().all { it.state.isFinished })
    }

    @Test fun aReplyThatCannotBeSentShowsItsTextAndDropsTheDraft() {
        val (_, sender, id) = chatWithOleg("Ответь до вечера")
        val uid = app.uid()
        val nonce = "a".repeat(32)
        // Reply drafts are stored under a per-account key built from "reply:" and the job nonce,
        // which the push passes as job.
        val key = app.messageNotices.key(uid, "reply:$nonce")
        // 2 × 86,400,000 ms puts the draft 48 hours back; the test expects the worker to give up
        // on it.
        val dayBefore = System.currentTimeMillis() - 2 * 86_400_000L
        app.store.put(key, CryptoCore.json.toJson(obj("message" to id, "body" to "Уже поздно", "created" to dayBefore)))
        // The "reply" job fails, shows the draft's text in the failure notice and deletes the
        // draft.
        finished(push(uid, "reply", id, nonce), WorkInfo.State.FAILED)
        assertEquals("Уже поздно", notice("Ответ не отправлен").text)
        assertEquals(null, app.store.get(key))
        // No reply was posted: the peer's newest message is still its own.
        assertEquals(sender.id, sender.last(uid).getAsJsonObject("author").s("id"))
    }

    /**
     * This signs in a fresh account and opens its profile.
     */
    private fun profile() = signedIn("ivan").second.apply { click("Профиль") }

    @Test fun checkingFromTheProfileTellsLatestOffersNewerAndReportsABrokenManifest() {
        // Version code 27 must count as not newer than the installed app, so the check reports the
        // latest version.
        server.publishUpdate(27, "1.1.0", ByteArray(64))
        val activity = profile()
        activity.click("Проверить обновления")
        activity.waitText("Установлена последняя версия")
        // This manifest points to another host, so parsing it fails and the check reports a
        // failure, not an offer.
        server.updateManifest = """{"version_code": 28, "version_name": "1.2.0", "url": "https://elsewhere.example/Messenger.apk", "sha256": "${"a".repeat(64)}", "size": 64}"""
        activity.click("Проверить обновления")
        activity.waitText("Не удалось проверить обновления")
        server.publishUpdate(28, "1.2.0", ByteArray(64), "Быстрее звонки")
        activity.click("Проверить обновления")
        // The offer dialog's message starts with the release notes published with version 28.
        assertTrue(shadowOf(dialog("Доступно обновление 1.2.0", timed = true)).message.startsWith("Быстрее звонки"))
    }

    @Test fun theAutomaticCheckRunsAtMostEverySixHoursAndWaitsForACall() {
        server.publishUpdate(28, "1.2.0", ByteArray(64))
        grantAll()
        val started = start()
        // The first start checks at once and offers 1.2.0.
        val first = dialog("Доступно обновление 1.2.0", timed = true)
        // restart runs the activity through pause, stop, start and resume. It advances the clock
        // by 1,000 ms, lets background work settle and returns the latest dialog only if it is
        // showing.
        fun restart(): AlertDialog? {
            started.pause().stop().start().resume()
            advance(1_000); Thread.sleep(500); idle()
            return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        }
        // Right after a check, a restart shows no new offer.
        assertEquals(null, restart())
        val prefs = app.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
        // Moving the last check 7 × 3,600,000 ms = 7 hours back puts it past the six-hour limit.
        prefs.edit().putLong("checked", System.currentTimeMillis() - 7 * 3_600_000L).commit()
        // With a call service set, the due check still waits.
        app.call = Robolectric.buildService(CallService::class.java).get()
        assertEquals(null, restart())
        app.call = null
        restart()
        // Once the call ends, the check runs and shows a new dialog instance.
        assertTrue(dialog("Доступно обновление 1.2.0", timed = true) !== first)
    }

    /**
     * This builds SigningInfo through Robolectric's shadow so it holds exactly this one signature.
     */
    private fun signing(signer: Signature) = Shadow.newInstanceOf(SigningInfo::class.java).also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer))
    }

    /** Plays Android's download service (fetches the request's file) and APK parser (reads what it holds). */
    private fun deliver(index: Int, bytes: ByteArray? = null, signer: Signature) {
        // Requests are numbered in the order they were enqueued, so each download attempt in a
        // test reads the next index.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(index.toLong()))
        assertEquals("https://messenger.example/downloads/android/Messenger-1.2.0.apk", request.uri.toString())
        val file = File(request.destination.path!!)
        // When no bytes are given, the real file is fetched from the test server, so it matches
        // the manifest.
        file.writeBytes(bytes ?: http(request.uri.toString()))
        // The archive reports the app's own package, version 28 and the given signer; the app
        // compares these with the installed app.
        shadowOf(app.packageManager).setPackageArchiveInfo(file.absolutePath, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 28; versionName = "1.2.0"; signingInfo = signing(signer)
        })
        // Progress and status are set on the request so the app sees a finished download; then the
        // clock moves on by 2,000 ms.
        request.bytesSoFar = file.length()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        advance(2_000)
    }

    @Test fun anAcceptedUpdateIsDownloadedVerifiedAndOpenedForInstall() {
        // 4096 bytes counting up and wrapping at 256, published as the update file.
        val apk = ByteArray(4096) { it.toByte() }
        server.publishUpdate(28, "1.2.0", apk)
        val ours = Signature(byteArrayOf(1, 2, 3))
        // Gives the installed app a known signer, so the signature comparison has a reference.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing(ours)
        val activity = profile()
        fun download(index: Int, bytes: ByteArray? = null, signer: Signature = ours) {
            activity.click("Проверить обновления")
            dialog("Доступно обновление 1.2.0", timed = true).press()
            activity.waitText("Обновление загружается")
            deliver(index, bytes, signer)
        }
        // A file that differs from the manifest, or is signed by someone else, is discarded.
        download(0, apk.copyOf().also { it[0] = 9 })
        activity.waitText("Контрольная сумма APK не совпадает")
        // The second attempt has correct bytes but a foreign signer.
        download(1, signer = Signature(byteArrayOf(7)))
        activity.waitText("Подпись APK отличается от установленного приложения")
        download(2)
        // Installs from this app must be allowed before the ready dialog leads to the system
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        dialog("Обновление готово", timed = true).press()
        var install: Intent? = null
        waitFor("the install prompt") { install = shadowOf(activity).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is offered through the app's content provider, named after version code 28.
        assertEquals("content://tech.talroria.jvright.updates/updates/JVRight-28.apk", install!!.data.toString())
    }

    @Test fun theUpdateManifestAcceptsOnlyAnApkOnTheDownloadHost() {
        val url = "https://messenger.example/downloads/android/Messenger-1.2.0.apk"
        fun manifest(vararg change: Pair<String, Any>) = obj("version_code" to 28, "version_name" to "1.2.0", "url" to url,
            "sha256" to "AB".repeat(32), "size" to 1024, *change).toString()
        // An uppercase hash is accepted and stored in lowercase.
        assertEquals("ab".repeat(32), UpdateManifest.parse(manifest()).sha256)
        // Every case must throw: plain http, an explicit port, a query, another host, another file
        // name, a 62-digit hash, size 0, size 600 × 1024 × 1024 and version code 0 or an empty
        // name. bad.toString() names the failing case.
        listOf("url" to url.replace("https", "http"), "url" to url.replace(".example", ".example:8443"), "url" to "$url?x=1",
            "url" to url.replace("messenger", "updates"), "url" to url.replace("Messenger-1.2.0", "other"),
            "sha256" to "ab".repeat(31), "size" to 0, "size" to 600L * 1024 * 1024, "version_code" to 0, "version_name" to "",
        ).forEach { bad -> assertThrows(bad.toString(), Exception::class.java) { UpdateManifest.parse(manifest(bad)) } }
    }

    @Test fun licencesShowTheBundledNoticesAndDocumentsOpenOnTheSite() {
        val activity = profile()
        activity.click("Лицензии")
        // The licences screen shows the bundled notices text.
        activity.waitText("JVRight for Android uses the following third-party software.")
        activity.click("Профиль")
        activity.click("Документы и помощь")
        // "Documents and help" opens the site with an ACTION_VIEW intent instead of an in-app
        // screen.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://app.example/documents", opened.dataString)
    }
}
