/*
 * Robolectric tests of how a device gets and keeps its chat key: the identity created and pinned
 * at first sign-in, the password-opened vault copy on the server, a password-protected backup
 * file, and linking devices by QR code in both directions. Private helpers play the other party of
 * each exchange. post calls the API as a device that is not signed in, uploadVault and approveAs
 * act through Peer.request as another device of the account, and shownLink reads the shared test
 * server's state under server.lock. Each test drives the activity by visible labels and dialog
 * titles. It then compares the fingerprint of the server's account record with the one derived
 * from what the device stored under "identity:<id>".
 */
package tech.talroria.jvright

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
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
import tech.talroria.jvright.DeviceLinkCrypto.Link
import tech.talroria.jvright.stub.fingerprint

/**
 * Every test runs against the one shared server object, so its maps are read inside
 * synchronized(server.lock).
 */
@RunWith(RobolectricTestRunner::class)
class KeysTest {
    /** A request of a device that is not signed in. */
    private fun post(path: String, body: JsonObject) = JsonParser.parseString(String(http(path, "POST", body.toString().toByteArray()))).asJsonObject

    /** A vault key {salt, key}: derived from the password, or random. */
    private fun vault(password: String? = null): JsonObject = CryptoCore.b64(CryptoCore.random(16)).let { salt ->
        obj("salt" to salt, "key" to CryptoCore.b64(password?.let { unlockKey(it, salt) } ?: CryptoCore.random(32)))
    }

    /** The server copy of the vault holding the peer's chat key, as another device of that account uploads it. */
    private fun uploadVault(peer: Peer, vault: JsonObject, revision: Int = 0) {
        // Each upload draws a fresh 12-byte IV and sends it next to the ciphertext, since the
        // device needs both to open the copy.
        val iv = CryptoCore.random(12)
        // Version 1 content names the account and carries the peer's published identity with an
        // empty media map; a device that opens it ends up storing that identity.
        val content = obj("v" to 1, "user" to peer.id).apply { add("identity", peer.identity); add("media", JsonObject()) }
        val sealed = encryptVault(CryptoCore.unb64(vault.s("key")), iv, content, peer.id)
        // Only the salt travels with the ciphertext, never the key. A password-derived vault can
        // therefore be reopened by re-deriving the key, while a random one cannot be opened by
        // signing in. The revision defaults to 0, and replacing a vault later passes 1.
        peer.request("/api/key-vault", obj("revision" to revision, "salt" to vault.s("salt"), "iv" to CryptoCore.b64(iv), "ciphertext" to CryptoCore.b64(sealed)))
    }

    /**
     * The fingerprint covers both published keys of the server's record; the !! relies on every
     * caller publishing or creating the identity first.
     */
    private fun serverPrint(id: String) = server.account(id)!!.let { fingerprint(it.publicKey!!, it.signingKey!!) }
    /**
     * This is null while the device holds no identity, which the tests assert before the key
     * arrives.
     */
    private fun storedPrint(activity: NativeActivity, id: String) = activity.app.store.get("identity:$id")?.let { CryptoCore.fingerprint(CryptoCore.parse(it)) }

    /**
     * Without text, the empty temp file serves as the place a document picker writes to; with
     * text, it holds a backup to be read.
     */
    private fun file(text: String? = null) = File.createTempFile("key", ".json").also { if (text != null) it.writeText(text) }

    @Test
    fun theFirstSignInCreatesTheChatIdentityAndPinsItsFingerprint() {
        // Signing in through the UI is what creates the identity here, so the server record and
        // the device store must agree straight away.
        val (id, activity) = signedIn("iris")
        assertEquals(serverPrint(id), storedPrint(activity, id))
        // The account's own fingerprint is pinned under "trust:<id>:<id>" with the same value the
        // server publishes.
        assertEquals(serverPrint(id), activity.app.store.get("trust:$id:$id"))
        // A fingerprint different from the pinned one makes trust throw instead of replacing the
        // pin, and the message says sending has stopped.
        val changed = assertThrows(IllegalArgumentException::class.java) { activity.app.trust(id, "0".repeat(64)) }
        assertEquals("Ключ участника изменился. Отправка остановлена", changed.message)
    }

    @Test
    fun aDeviceWithoutTheKeyIsToldToLinkThenOpensTheKeysCopyAndReconnectsTheKey() {
        val (id, username, password) = account("vera")
        // The copy was made under an earlier password, so signing in cannot open it.
        uploadVault(Peer(id).publishKey(), vault("earlier-password"))
        // The vault opens neither with the sign-in password nor with the key being absent, so the
        // app asks for QR linking.
        val activity = signIn(username, password)
        activity.waitText("Подключите это устройство по QR-коду")
        assertNull(storedPrint(activity, id))
        activity.click("Профиль")
        activity.click("Открыть копию ключей паролем")
        dialog("Пароль аккаунта").answer("wrong-password")
        // The refusal is any status text other than the in-progress one that starts with
        // "Проверяем".
        waitFor("the refusal") { activity.status.text.let { it.isNotEmpty() && !it.startsWith("Проверяем") } }
        // A wrong password leaves nothing under "vault:<id>", so a later attempt starts clean.
        assertNull(activity.app.store.get("vault:$id"))
        activity.click("Открыть копию ключей паролем")
        dialog("Пароль аккаунта").answer("earlier-password")
        // The sync result dialog comes first; confirming the "key available" dialog finishes the
        // import.
        dialog("Результат синхронизации")
        dialog("Ключ чатов доступен. Доступ на этом устройстве готов.").press()
        assertEquals(serverPrint(id), storedPrint(activity, id))
        // With the identity now stored, the profile can reconnect it and report the key as
        // connected.
        activity.click("Переподключить ключ")
        activity.waitText("Ключ подключён")
    }

    @Test
    fun theProfileSavesTheNameAndShowsTheServersRefusal() {
        val (id, activity) = signedIn("olga")
        activity.click("Профиль")
        activity.type("Имя для друзей", "Ольга П.")
        activity.click("Сохранить имя")
        activity.waitText("Профиль сохранён")
        assertEquals("Ольга П.", server.account(id)!!.displayName)
        assertEquals("Ольга П.", activity.app.me!!.s("display_name"))
        // A single space fails the 1 to 48 character rule; the message shown is the server's
        // refusal, not a local check.
        activity.type("Имя для друзей", " ")
        activity.click("Сохранить имя")
        activity.waitText("Введите имя от 1 до 48 символов")
    }

    @Test
    fun theKeyBackupIsSavedToThePickedFileAndAShortPasswordIsRefused() {
        val (id, activity) = signedIn("petr")
        activity.click("Профиль")
        activity.click("Сохранить резервную копию ключа")
        // "short-pass" has 10 characters, under the minimum of 12, so no document picker may start
        // (asserted next).
        dialog("Пароль копии").answer("short-pass")
        activity.waitText("Пароль копии: минимум 12 символов")
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        activity.click("Сохранить резервную копию ключа")
        dialog("Пароль копии").answer("long-backup-password")
        val target = file()
        // The picker is launched after the password step finishes, so the test waits for it
        // instead of reading it at once.
        waitFor("the document picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        // The file comes back as the result for request code 21, which has to match the code the
        // activity used for saving.
        activity.pick(target, code = 21)
        activity.waitText("Резервная копия ключа сохранена")
        // The saved file is checked by restoring it with the same password and account id and
        // comparing the fingerprint of what comes out.
        assertEquals(serverPrint(id), CryptoCore.fingerprint(CryptoCore.restore(target.readText(), "long-backup-password", id)))
    }

    @Test
    fun aBackupFileRestoresTheKeyAndAWrongPasswordLeavesItUnchanged() {
        val (id, username, password) = account("lena")
        // The backup is made from the identity the peer published, so its fingerprint is the one
        // the server already holds.
        val backup = file(CryptoCore.backup(Peer(id).publishKey().identity, "backup-password-1"))
        val activity = signIn(username, password)
        activity.click("Профиль")
        activity.click("Восстановить ключ из копии")
        // Request code 30 routes the picked file to the restore flow, not to the save flow that
        // uses 21.
        activity.pick(backup, code = 30)
        dialog("Пароль копии").answer("not-the-password")
        // Any status text counts as the refusal; what matters is that no identity was stored.
        waitFor("the refusal") { activity.status.text.isNotEmpty() }
        assertNull(storedPrint(activity, id))
        activity.click("Восстановить ключ из копии")
        activity.pick(backup, code = 30)
        dialog("Пароль копии").answer("backup-password-1")
        activity.waitText("Ключ импортирован")
        assertEquals(serverPrint(id), storedPrint(activity, id))
    }

    /** What a new device's request looks like to the trusted one: the link in its QR code, and its secret. */
    private fun newDeviceRequest(): Triple<DeviceLinkCrypto.Link, java.security.KeyPair, String> {
        // The new device's EC pair: its public key goes to the server and into the QR link, and
        // its private key later opens the approval payload.
        val pair = CryptoCore.ecPair()
        // The server answers the unsigned request with the link id and a secret. Only the holder
        // of that secret may poll and claim.
        val created = post("/api/device-links", obj("public_key" to CryptoCore.directPublic(pair), "label" to "Планшет"))
        return Triple(DeviceLinkCrypto.Link(created.s("id"), CryptoCore.directPublic(pair)), pair, created.s("secret"))
    }

    /**
     * The id and public key go into the fragment as "pair=<id>.<publicKey>", the form the app
     * reads from a scanned or pasted link.
     */
    private fun Link.value() = "https://pairing.example/app#pair=$id.$publicKey"

    @Test
    fun theTrustedDeviceApprovesAPastedLinkAndTheNewDeviceOpensTheKeysAndSignsIn() {
        val (id, activity) = signedIn("tom")
        val (link, pair, secret) = newDeviceRequest()
        activity.click("Профиль")
        activity.click("Подключить устройство")
        // The profile starts the scanner for a result; this takes that intent so the scanner can
        // be built from it.
        val scan = shadowOf(activity).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, scan.intent).setup().get()
        // Pressing the paste button finishes the scanner, and its result is then handed back to
        // the activity by hand.
        scanner.window.decorView.find(TextView::class.java) { it.text.toString() == "Вставить ссылку" }!!.performClick()
        assertTrue(scanner.isFinishing)
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        dialog("Ссылка подключения").answer(link.value())
        // Both sides derive the check code from the link, so the approval dialog's title must
        // carry the same code.
        val approval = dialog("Код проверки: ${DeviceLinkCrypto.check(link)}")
        // The approval dialog names the requesting device by the label it sent.
        assertTrue(texts(approval.window!!.decorView).any { it.startsWith("Планшет") })
        approval.press()
        activity.waitText("Подключение подтверждено. Продолжите на новом устройстве.")
        // Polling with the secret is how the new device learns the link was approved and gets the
        // sealed payload.
        val polled = post("/api/device-links/${link.id}/poll", obj("secret" to secret))
        assertEquals("approved", polled.s("state"))
        // Only the private half of the new device's pair opens the payload sealed to its public
        // key.
        val bundle = DeviceLinkCrypto.open(link, pair, polled.getAsJsonObject("payload"))
        assertEquals(id, bundle.s("user"))
        assertEquals(serverPrint(id), CryptoCore.fingerprint(bundle.getAsJsonObject("identity")))
        // The vault in the bundle must be exactly the JSON the trusted device stored, compared as
        // text.
        assertEquals(activity.app.store.get("vault:$id"), bundle.getAsJsonObject("vault").toString())
        // Claiming with the bundle's claim value returns the account id, which completes the new
        // device's sign-in.
        assertEquals(id, post("/api/device-links/${link.id}/claim", obj("secret" to secret, "claim" to bundle.s("claim"))).s("id"))
    }

    /** The newest waiting request, as the trusted device reads it from the QR code. */
    private fun shownLink() = synchronized(server.lock) { server.deviceLinks.values.filter { !it.claimed && it.user == null }.maxBy { it.expires } }.let { Link(it.id, it.publicKey) }

    /** The trusted device's answer, as approveDeviceLink seals it. */
    private fun approveAs(peer: Peer, vault: JsonObject, link: Link) {
        // A random 32-byte claim is created. The server receives only its hash, while the plain
        // value travels inside the envelope sealed to the link's public key.
        val claim = CryptoCore.url(CryptoCore.random(32))
        // The bundle matches what the app itself seals: account, claim, identity, an empty media
        // map and the vault to install.
        val bundle = obj("v" to 1, "user" to peer.id, "claim" to claim).apply { add("identity", peer.identity); add("media", JsonObject()); add("vault", vault) }
        peer.request("/api/device-links/${link.id}/approve", sealEnvelope(link, bundle).apply {
            addProperty("recipient_key", link.publicKey); addProperty("claim_hash", CryptoCore.hash(claim.toByteArray()))
        })
    }

    /** The sign-in screen's "Войти по QR-коду" dialog once it shows its check code. */
    private fun qrSignIn(): Pair<NativeActivity, AlertDialog> {
        // Permissions are granted before the activity opens.
        grantAll()
        val activity = open()
        activity.click("Войти по QR-коду")
        // The dialog title starts with this text and ends with the code, as in "Код проверки:
        // <code>".
        return activity to dialog("Код проверки:")
    }

    @Test
    fun aNewDeviceSignsInByQrCodeAndInstallsTheLinkedKeys() {
        val id = account("nina").first
        val peer = Peer(id).publishKey()
        val (activity, receiving) = qrSignIn()
        val link = shownLink()
        // The code the receiving dialog shows is the one computed from the link the server holds.
        assertTrue(texts(receiving.window!!.decorView).any { it.contains(DeviceLinkCrypto.check(link)) })
        // The dialog also renders the QR image for the trusted device to scan.
        assertTrue(receiving.window!!.decorView.find(ImageView::class.java)!!.drawable != null)
        // A random vault, so only the approval can deliver a key it opens.
        val keys = vault()
        approveAs(peer, keys, link)
        // The main screen appears only after the approval is seen, the keys are installed and the
        // dialog closes (asserted next).
        waitTimed("the main screen") { activity.shows("Пока никого") }
        assertFalse(receiving.isShowing)
        assertEquals(id, activity.app.me!!.s("id"))
        assertEquals(serverPrint(id), storedPrint(activity, id))
        // No vault existed before, so the salt on the server comes from the vault the approval
        // delivered.
        assertEquals(keys.s("salt"), server.account(id)!!.vault!!.get("salt").asString)
    }

    @Test
    fun aSignedInDeviceWithoutTheKeyGetsItByQrCodeFromTheProfile() {
        val (id, username, password) = account("mila")
        val peer = Peer(id).publishKey()
        // The other device's copy of the keys, which signing in here cannot open.
        val keys = vault().also { uploadVault(peer, it) }
        val activity = signIn(username, password)
        activity.waitText("Подключите это устройство по QR-коду")
        activity.click("Профиль")
        activity.click("Получить ключи по QR-коду")
        val receiving = dialog("Код проверки:")
        // The approval carries the same vault the server holds, so the import can proceed.
        approveAs(peer, keys, shownLink())
        waitTimed("the keys") { !receiving.isShowing && activity.shows("Пока никого") }
        assertEquals(serverPrint(id), storedPrint(activity, id))
    }

    @Test
    fun aFailedKeyImportCanBeRetriedAndClosingTheDialogFirstWithdrawsTheRequest() {
        val id = account("gleb").first
        val peer = Peer(id).publishKey()
        uploadVault(peer, vault())
        val (activity, receiving) = qrSignIn()
        val withdrawn = shownLink()
        // Pressing the negative button withdraws the request, and the server drops the link.
        receiving.press(AlertDialog.BUTTON_NEGATIVE)
        waitFor("the withdrawal") { synchronized(server.lock) { withdrawn.id !in server.deviceLinks } }
        activity.click("Войти по QR-коду")
        val retrying = dialog("Код проверки:")
        val link = shownLink()
        // The server's vault was replaced since the trusted device read it: the import stops, the sign-in stands.
        val keys = vault()
        approveAs(peer, keys, link)
        // The import failure is shown inside the same dialog, which stays open for a retry.
        waitTimed("the failed import") { texts(retrying.window!!.decorView).any { it.startsWith("Вход подтверждён, но ключи ещё не восстановлены.") } }
        assertEquals(id, activity.app.me!!.s("id"))
        assertNull(storedPrint(activity, id))
        // Uploading the delivered vault as revision 1 makes the server's copy match it, so
        // pressing the dialog's button retries and succeeds.
        uploadVault(peer, keys, revision = 1)
        retrying.press()
        waitTimed("the main screen") { activity.shows("Пока никого") }
        assertEquals(serverPrint(id), storedPrint(activity, id))
    }

    @Test
    fun aScanOfAnotherAccountOrOfACodeNotMatchingTheRequestIsNotApproved() {
        val (id, activity) = signedIn("ivan")
        val (link, _, _) = newDeviceRequest()
        // This delivers a scanner result straight to the activity, with the scanned account and
        // link as extras, without running the scanner.
        fun scanned(account: String, value: String) = shadowOf(activity).receiveResult(
            Intent(activity, QrScannerActivity::class.java), Activity.RESULT_OK, Intent().putExtra(QrScannerActivity.ACCOUNT, account).putExtra(QrScannerActivity.VALUE, value))
        activity.click("Профиль")
        activity.click("Подключить устройство")
        // An account id different from the signed-in one is turned away before the link is
        // examined.
        scanned("0".repeat(32), link.value())
        activity.waitText("Аккаунт изменился. Повторите сканирование.")
        activity.click("Подключить устройство")
        // The link id of the first request is combined with another request's public key, so the
        // key no longer matches the pending request.
        scanned(id, Link(link.id, newDeviceRequest().first.publicKey).value())
        dialog("QR-код не соответствует заявке")
        // The first request stays unapproved: its user is still null.
        assertNull(synchronized(server.lock) { server.deviceLinks.getValue(link.id).user })
    }
}
