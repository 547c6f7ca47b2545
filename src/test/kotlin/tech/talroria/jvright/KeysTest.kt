package tech.talroria.jvright

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tech.talroria.jvright.AppHarness.Peer
import tech.talroria.jvright.AppHarness.click
import tech.talroria.jvright.AppHarness.idle
import tech.talroria.jvright.AppHarness.shows
import tech.talroria.jvright.AppHarness.signIn
import tech.talroria.jvright.AppHarness.texts
import tech.talroria.jvright.AppHarness.type
import tech.talroria.jvright.AppHarness.waitFor
import tech.talroria.jvright.AppHarness.waitText
import tech.talroria.jvright.DeviceLinkCrypto.Link
import tech.talroria.jvright.stub.fingerprint

@RunWith(RobolectricTestRunner::class)
class KeysTest {
    private val server get() = AppHarness.server

    private fun <T : View> View.find(type: Class<T>, text: String? = null): T? = when {
        visibility != View.VISIBLE -> null
        type.isInstance(this) && (text == null || (this as? TextView)?.text?.toString() == text) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type, text) }
        else -> null
    }

    /** The newest dialog once it shows the text. */
    private fun dialog(text: String): AlertDialog {
        fun latest() = ShadowAlertDialog.getLatestAlertDialog()
        waitFor("a dialog with \"$text\"") { latest()?.let { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text) } } == true }
        return latest()
    }

    private fun AlertDialog.press(which: Int = AlertDialog.BUTTON_POSITIVE) { getButton(which).performClick(); idle() }

    /** Fills the single field of the dialog titled name (the activity's ask()) and continues. */
    private fun answer(name: String, value: String) = dialog(name).run { window!!.decorView.find(EditText::class.java)!!.setText(value); press() }

    /** Runs the main looper with its clock moving, for the app's timed polls. */
    private fun waitTimed(what: String, condition: () -> Boolean) =
        waitFor(what, 30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); condition() }

    /** A request of a device that is not signed in. */
    private fun post(path: String, body: JsonObject): JsonObject = OkHttpClient().newCall(Request.Builder().url("https://app.example$path")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use {
        JsonParser.parseString(it.body!!.string()).asJsonObject.also { o -> check(it.isSuccessful) { o } }
    }

    /** The account's chat key as its first device made it, uploaded through the API. */
    private fun existingIdentity(id: String, peer: Peer = Peer(id)): JsonObject = CryptoCore.createIdentity(id).also {
        peer.request("/api/text-identity", obj("public_key" to it.s("public_key"), "signing_key" to it.s("signing_key")))
    }

    /** A vault key {salt, key}: derived from the password, or random. */
    private fun vault(password: String? = null): JsonObject = CryptoCore.b64(CryptoCore.random(16)).let { salt ->
        obj("salt" to salt, "key" to CryptoCore.b64(password?.let { unlockKey(it, salt) } ?: CryptoCore.random(32)))
    }

    /** The server copy of the vault holding the identity, as another device uploads it. */
    private fun uploadVault(peer: Peer, id: String, identity: JsonObject, vault: JsonObject, revision: Int = 0) {
        val iv = CryptoCore.random(12)
        val content = obj("v" to 1, "user" to id).apply { add("identity", identity); add("media", JsonObject()) }
        val sealed = encryptVault(CryptoCore.unb64(vault.s("key")), iv, content, id)
        peer.request("/api/key-vault", obj("revision" to revision, "salt" to vault.s("salt"), "iv" to CryptoCore.b64(iv), "ciphertext" to CryptoCore.b64(sealed)))
    }

    private fun serverPrint(id: String) = server.account(id)!!.let { fingerprint(it.publicKey!!, it.signingKey!!) }
    private fun storedPrint(activity: NativeActivity, id: String) = activity.app.store.get("identity:$id")?.let { CryptoCore.fingerprint(CryptoCore.parse(it)) }

    private fun file(text: String? = null) = File.createTempFile("key", ".json").also { if (text != null) it.writeText(text) }

    /** Hands the file to the document picker the activity started last. */
    private fun pick(activity: NativeActivity, file: File, code: Int) {
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(code, started.requestCode)
        // The host cannot open a file descriptor for writing, so a created document is handed over as a stream.
        if (started.intent.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(activity.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { file.outputStream() }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun theFirstSignInCreatesTheChatIdentityAndPinsItsFingerprint() {
        val (id, username, password) = AppHarness.account("iris")
        val activity = signIn(username, password)
        assertEquals(serverPrint(id), storedPrint(activity, id))
        assertEquals(serverPrint(id), activity.app.store.get("trust:$id:$id"))
        val changed = assertThrows(IllegalArgumentException::class.java) { activity.app.trust(id, "0".repeat(64)) }
        assertEquals("Ключ участника изменился. Отправка остановлена", changed.message)
    }

    @Test
    fun aDeviceWithoutTheKeyIsToldToLinkThenOpensTheKeysCopyAndReconnectsTheKey() {
        val (id, username, password) = AppHarness.account("vera")
        val peer = Peer(id)
        // The copy was made under an earlier password, so signing in cannot open it.
        uploadVault(peer, id, existingIdentity(id, peer), vault("earlier-password"))
        val activity = signIn(username, password)
        activity.waitText("Подключите это устройство по QR-коду")
        assertNull(storedPrint(activity, id))
        activity.click("Профиль")
        activity.click("Открыть копию ключей паролем")
        answer("Пароль аккаунта", "wrong-password")
        waitFor("the refusal") { activity.status.text.let { it.isNotEmpty() && !it.startsWith("Проверяем") } }
        assertNull(activity.app.store.get("vault:$id"))
        activity.click("Открыть копию ключей паролем")
        answer("Пароль аккаунта", "earlier-password")
        dialog("Результат синхронизации")
        dialog("Ключ чатов доступен. Доступ на этом устройстве готов.").press()
        assertEquals(serverPrint(id), storedPrint(activity, id))
        activity.click("Переподключить ключ")
        activity.waitText("Ключ подключён")
    }

    @Test
    fun theProfileSavesTheNameAndShowsTheServersRefusal() {
        val (id, username, password) = AppHarness.account("olga")
        val activity = signIn(username, password)
        activity.click("Профиль")
        activity.type("Имя для друзей", "Ольга П.")
        activity.click("Сохранить имя")
        activity.waitText("Профиль сохранён")
        assertEquals("Ольга П.", server.account(id)!!.displayName)
        assertEquals("Ольга П.", activity.app.me!!.s("display_name"))
        activity.type("Имя для друзей", " ")
        activity.click("Сохранить имя")
        activity.waitText("Введите имя от 1 до 48 символов")
    }

    @Test
    fun theKeyBackupIsSavedToThePickedFileAndAShortPasswordIsRefused() {
        val (id, username, password) = AppHarness.account("petr")
        val activity = signIn(username, password)
        activity.click("Профиль")
        activity.click("Сохранить резервную копию ключа")
        answer("Пароль копии", "short-pass")
        activity.waitText("Пароль копии: минимум 12 символов")
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        activity.click("Сохранить резервную копию ключа")
        answer("Пароль копии", "long-backup-password")
        val target = file()
        waitFor("the document picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        pick(activity, target, 21)
        activity.waitText("Резервная копия ключа сохранена")
        assertEquals(serverPrint(id), CryptoCore.fingerprint(CryptoCore.restore(target.readText(), "long-backup-password", id)))
    }

    @Test
    fun aBackupFileRestoresTheKeyAndAWrongPasswordLeavesItUnchanged() {
        val (id, username, password) = AppHarness.account("lena")
        val backup = file(CryptoCore.backup(existingIdentity(id), "backup-password-1"))
        val activity = signIn(username, password)
        activity.click("Профиль")
        activity.click("Восстановить ключ из копии")
        pick(activity, backup, 30)
        answer("Пароль копии", "not-the-password")
        waitFor("the refusal") { activity.status.text.isNotEmpty() }
        assertNull(storedPrint(activity, id))
        activity.click("Восстановить ключ из копии")
        pick(activity, backup, 30)
        answer("Пароль копии", "backup-password-1")
        activity.waitText("Ключ импортирован")
        assertEquals(serverPrint(id), storedPrint(activity, id))
    }

    /** What a new device's request looks like to the trusted one: the link in its QR code, and its secret. */
    private fun newDeviceRequest(): Triple<DeviceLinkCrypto.Link, java.security.KeyPair, String> {
        val pair = CryptoCore.ecPair()
        val created = post("/api/device-links", obj("public_key" to CryptoCore.directPublic(pair), "label" to "Планшет"))
        return Triple(DeviceLinkCrypto.Link(created.s("id"), CryptoCore.directPublic(pair)), pair, created.s("secret"))
    }

    private fun Link.value() = "https://pairing.example/app#pair=$id.$publicKey"

    @Test
    fun theTrustedDeviceApprovesAPastedLinkAndTheNewDeviceOpensTheKeysAndSignsIn() {
        val (id, username, password) = AppHarness.account("tom")
        val activity = signIn(username, password)
        val (link, pair, secret) = newDeviceRequest()
        activity.click("Профиль")
        activity.click("Подключить устройство")
        val scan = shadowOf(activity).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, scan.intent).setup().get()
        scanner.window.decorView.find(TextView::class.java, "Вставить ссылку")!!.performClick()
        assertTrue(scanner.isFinishing)
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        val paste = dialog("Ссылка подключения")
        paste.window!!.decorView.find(EditText::class.java)!!.setText(link.value())
        paste.press()
        val approval = dialog("Код проверки: ${DeviceLinkCrypto.check(link)}")
        assertTrue(texts(approval.window!!.decorView).any { it.startsWith("Планшет") })
        approval.press()
        activity.waitText("Подключение подтверждено. Продолжите на новом устройстве.")
        val polled = post("/api/device-links/${link.id}/poll", obj("secret" to secret))
        assertEquals("approved", polled.s("state"))
        val bundle = DeviceLinkCrypto.open(link, pair, polled.getAsJsonObject("payload"))
        assertEquals(id, bundle.s("user"))
        assertEquals(serverPrint(id), CryptoCore.fingerprint(bundle.getAsJsonObject("identity")))
        assertEquals(activity.app.store.get("vault:$id"), bundle.getAsJsonObject("vault").toString())
        assertEquals(id, post("/api/device-links/${link.id}/claim", obj("secret" to secret, "claim" to bundle.s("claim"))).s("id"))
    }

    /** The newest waiting request, as the trusted device reads it from the QR code. */
    private fun shownLink() = synchronized(server.lock) { server.deviceLinks.values.filter { !it.claimed && it.user == null }.maxBy { it.expires } }.let { Link(it.id, it.publicKey) }

    /** The trusted device's answer, as approveDeviceLink seals it. */
    private fun approveAs(peer: Peer, id: String, identity: JsonObject, vault: JsonObject, link: Link) {
        val claim = CryptoCore.url(CryptoCore.random(32))
        val bundle = obj("v" to 1, "user" to id, "claim" to claim).apply { add("identity", identity); add("media", JsonObject()); add("vault", vault) }
        peer.request("/api/device-links/${link.id}/approve", sealEnvelope(link, bundle).apply {
            addProperty("recipient_key", link.publicKey); addProperty("claim_hash", CryptoCore.hash(claim.toByteArray()))
        })
    }

    /** The sign-in screen's "Войти по QR-коду" dialog once it shows its check code. */
    private fun qrSignIn(): Pair<NativeActivity, AlertDialog> {
        AppHarness.grantAll()
        val activity = AppHarness.open().also { AppHarness.current = it }
        activity.click("Войти по QR-коду")
        return activity to dialog("Код проверки:")
    }

    @Test
    fun aNewDeviceSignsInByQrCodeAndInstallsTheLinkedKeys() {
        val (id, _, _) = AppHarness.account("nina")
        val peer = Peer(id)
        val identity = existingIdentity(id, peer)
        val (activity, receiving) = qrSignIn()
        val link = shownLink()
        assertTrue(texts(receiving.window!!.decorView).any { it.contains(DeviceLinkCrypto.check(link)) })
        assertTrue(receiving.window!!.decorView.find(ImageView::class.java)!!.drawable != null)
        val keys = vault()
        approveAs(peer, id, identity, keys, link)
        waitTimed("the main screen") { activity.shows("Пока никого") }
        assertFalse(receiving.isShowing)
        assertEquals(id, activity.app.me!!.s("id"))
        assertEquals(serverPrint(id), storedPrint(activity, id))
        assertEquals(keys.s("salt"), server.account(id)!!.vault!!.get("salt").asString)
    }

    @Test
    fun aFailedKeyImportCanBeRetriedAndClosingTheDialogFirstWithdrawsTheRequest() {
        val (id, _, _) = AppHarness.account("gleb")
        val peer = Peer(id)
        val identity = existingIdentity(id, peer)
        uploadVault(peer, id, identity, vault())
        val (activity, receiving) = qrSignIn()
        val withdrawn = shownLink()
        receiving.press(AlertDialog.BUTTON_NEGATIVE)
        waitFor("the withdrawal") { synchronized(server.lock) { withdrawn.id !in server.deviceLinks } }
        activity.click("Войти по QR-коду")
        val retrying = dialog("Код проверки:")
        val link = shownLink()
        // The server's vault was replaced since the trusted device read it: the import stops, the sign-in stands.
        val keys = vault()
        approveAs(peer, id, identity, keys, link)
        waitTimed("the failed import") { texts(retrying.window!!.decorView).any { it.startsWith("Вход подтверждён, но ключи ещё не восстановлены.") } }
        assertEquals(id, activity.app.me!!.s("id"))
        assertNull(storedPrint(activity, id))
        uploadVault(peer, id, identity, keys, revision = 1)
        retrying.press()
        waitTimed("the main screen") { activity.shows("Пока никого") }
        assertEquals(serverPrint(id), storedPrint(activity, id))
    }

    @Test
    fun aScanOfAnotherAccountOrOfACodeNotMatchingTheRequestIsNotApproved() {
        val (id, username, password) = AppHarness.account("ivan")
        val activity = signIn(username, password)
        val (link, _, _) = newDeviceRequest()
        fun scanned(account: String, value: String) = shadowOf(activity).receiveResult(
            Intent(activity, QrScannerActivity::class.java), Activity.RESULT_OK, Intent().putExtra(QrScannerActivity.ACCOUNT, account).putExtra(QrScannerActivity.VALUE, value))
        activity.click("Профиль")
        activity.click("Подключить устройство")
        scanned("0".repeat(32), link.value())
        activity.waitText("Аккаунт изменился. Повторите сканирование.")
        activity.click("Подключить устройство")
        scanned(id, Link(link.id, newDeviceRequest().first.publicKey).value())
        dialog("QR-код не соответствует заявке")
        assertNull(synchronized(server.lock) { server.deviceLinks.getValue(link.id).user })
    }
}
