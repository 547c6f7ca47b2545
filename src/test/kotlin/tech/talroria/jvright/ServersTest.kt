/*
 * Robolectric tests of servers with channels. They cover the server rail, creating a server,
 * sharing an invite, joining by pasted or opened link, refusing invites whose key does not fit,
 * and opening text and voice channels. A server is made either through the UI or by ownServer
 * through the API as a Peer, sending only the SHA-256 of a media key. The device keeps the key
 * itself under "media:<account>:<server>". Invite links carry the code in the query and the server
 * id and key in the fragment. The tests check that a device keeps a key only when its hash matches
 * the server's record.
 */
package tech.talroria.jvright

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.talroria.jvright.stub.sha256

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * nanoTime modulo 100000 gives each test instance its own name, so text searches find this
     * test's server.
     */
    private val name = "Сад ${System.nanoTime() % 100000}"

    /** A server the owner made through the API with this key: (server id, invite code). */
    private fun ownServer(owner: String, key: String): Pair<String, String> {
        // Only the hash of the key reaches the server; the invite code is read from the test
        // server's record.
        val made = Peer(owner).request("/api/servers", obj("name" to name, "media_key_hash" to sha256(key.toByteArray()))).asJsonObject
        return made.s("id") to server.servers.getValue(made.s("id")).invite
    }

    /**
     * 32 random bytes, URL-safe encoded, as a media key.
     */
    private fun key() = CryptoCore.url(CryptoCore.random(32))

    /**
     * Creating through the UI waits for the invite button, which appears once the new server is
     * open, then returns its id.
     */
    private fun NativeActivity.createServer(): String {
        click("Создать сервер")
        dialog().answer(name)
        waitText("Пригласить")
        return app.serverId!!
    }

    /**
     * The rail is found by content description, so this checks for a view described with the
     * server's name.
     */
    private fun NativeActivity.onRail() = ArrayList<View>().also { window.decorView.findViewsWithText(it, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.isNotEmpty()

    private fun NativeActivity.paste(link: String) { click("Вступить по ссылке"); dialog().answer(link) }

    @Test
    fun railShowsTheServersAndOpensOneWithItsChannels() {
        val (me, username, password) = account("anna")
        ownServer(me, key())
        val activity = signIn(username, password)
        activity.click(name)
        activity.waitText("Текстовый канал")
        assertTrue(activity.shows("общий") && activity.shows("Голосовой канал"))
    }

    @Test
    fun createdServerKeepsItsKeyOnTheDeviceAndOpens() {
        val (me, activity) = signedIn()
        val id = activity.createServer()
        // The device stores the plain key, and the server holds only its SHA-256.
        val key = activity.app.store.get("media:$me:$id")!!
        assertEquals(sha256(key.toByteArray()), server.servers.getValue(id).mediaKeyHash)
        assertTrue(activity.shows(name) && activity.shows("общий"))
        assertTrue(activity.onRail())
    }

    @Test
    fun inviteSharesTheLinkWithCodeServerAndKey() {
        val (_, activity) = signedIn()
        val id = activity.createServer()
        activity.click("Пригласить")
        waitFor("the share sheet") { shadowOf(activity).peekNextStartedActivity() != null }
        // The share sheet wraps the real send intent in EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The link puts the invite code in the query and the server id and media key in the
        // fragment.
        assertEquals("https://messenger.example/app?invite=${server.servers.getValue(id).invite}#server=$id&key=${activity.app.mediaKey(id)}",
            shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pastedInviteJoinsAndKeepsTheKey() {
        val owner = account("owner").first
        val key = key()
        val (id, code) = ownServer(owner, key)
        val (me, activity) = signedIn()
        activity.paste("https://messenger.example/app?invite=$code#server=$id&key=$key")
        activity.waitText("Текстовый канал")
        // Joining keeps the key from the link under the account and server.
        assertEquals(key, activity.app.store.get("media:$me:$id"))
        assertTrue(me in server.servers.getValue(id).members)
        waitFor("the server on the rail") { activity.onRail() }
    }

    @Test
    fun openedLinkWithoutKeyJoinsAfterSignInWithTheVoiceNotice() {
        val owner = account("owner").first
        val (id, code) = ownServer(owner, key())
        val (me, username, password) = account("anna")
        // A link without a fragment, so no key comes with it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/app?invite=$code")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest must route browsable links to NativeActivity.
        assertEquals(NativeActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        grantAll()
        val activity = open(link.setPackage(app.packageName))
        activity.submit(username, password)
        // Joining works without the key, and the app says voice needs the full link.
        activity.waitText("Для голоса нужна полная ссылка с ключом")
        assertTrue(me in server.servers.getValue(id).members && activity.shows("общий"))
        activity.tap("Голосовой")
        activity.waitText("Ключа этого сервера нет на устройстве")
        // Without the key, the voice channel starts no call service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun inviteWhoseKeyDoesNotMatchIsRefused() {
        val owner = account("owner").first
        val key = key()
        val (id, code) = ownServer(owner, key)
        val other = ownServer(owner, key()).first
        val (_, activity) = signedIn()
        // The notice is cleared first, so waitText matches only the message this paste produces.
        fun refused(link: String, message: String) { activity.notice(""); activity.paste(link); activity.waitText(message) }
        refused("https://messenger.example/app?invite=$code#server=$id&key=${key()}", "Ключ приглашения не совпадает с сервером")
        // The right key, but the link names another server.
        refused("https://messenger.example/app?invite=$code#server=$other&key=$key", "Ключ приглашения не совпадает с сервером")
        // No key from either refused link was kept.
        assertNull(activity.app.mediaKey(id))
        // An unknown code is refused by the server, and a link without a code is refused before
        // joining.
        refused("https://messenger.example/app?invite=wrong#server=$id&key=$key", "Приглашение недействительно")
        refused("https://messenger.example/app#server=$id&key=$key", "В ссылке нет кода приглашения")
    }

    @Test
    fun textChannelOpensItsChatAndVoiceChannelStartsTheCall() {
        val (_, activity) = signedIn()
        val id = activity.createServer()
        // Tapping the text channel opens its chat, whose message field is then shown.
        activity.tap("общий")
        activity.waitText("Сообщение")
        activity.click(name)
        activity.waitText("Голосовой канал")
        activity.tap("Голосовой")
        // The voice channel starts CallService, and its extras name the channel, the voice channel
        // id and the server's media key.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        val voice = server.servers.getValue(id).channels.first { it.kind == "voice" }
        assertEquals(listOf("channel", voice.id, activity.app.mediaKey(id)), listOf("kind", "target", "key").map { started.getStringExtra(it) })
    }
}
