package tech.talroria.jvright

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.talroria.jvright.AppHarness.Peer
import tech.talroria.jvright.AppHarness.click
import tech.talroria.jvright.AppHarness.server
import tech.talroria.jvright.AppHarness.shows
import tech.talroria.jvright.AppHarness.waitFor
import tech.talroria.jvright.AppHarness.waitText
import tech.talroria.jvright.SocialUi.confirm
import tech.talroria.jvright.SocialUi.dialog
import tech.talroria.jvright.SocialUi.field
import tech.talroria.jvright.SocialUi.row
import tech.talroria.jvright.stub.sha256

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val name = "Сад ${System.nanoTime() % 100000}"

    /** A server the owner made through the API with this key: (server id, invite code). */
    private fun ownServer(owner: String, key: String): Pair<String, String> {
        val made = Peer(owner).request("/api/servers", obj("name" to name, "media_key_hash" to sha256(key.toByteArray()))).asJsonObject
        return made.s("id") to server.servers.getValue(made.s("id")).invite
    }

    private fun key() = CryptoCore.url(CryptoCore.random(32))

    private fun NativeActivity.createServer(): String {
        click("Создать сервер")
        dialog().apply { field().setText(name); confirm() }
        waitText("Пригласить")
        return app.serverId!!
    }

    private fun NativeActivity.onRail() = ArrayList<View>().also { window.decorView.findViewsWithText(it, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.isNotEmpty()

    private fun NativeActivity.paste(link: String) {
        click("Вступить по ссылке")
        dialog().apply { field().setText(link); confirm() }
    }

    @Test
    fun railShowsTheServersAndOpensOneWithItsChannels() {
        val (me, username, password) = AppHarness.account("anna")
        ownServer(me, key())
        val activity = AppHarness.signIn(username, password)
        activity.click(name)
        activity.waitText("Текстовый канал")
        assertTrue(activity.shows("общий") && activity.shows("Голосовой канал"))
    }

    @Test
    fun createdServerKeepsItsKeyOnTheDeviceAndOpens() {
        val (me, username, password) = AppHarness.account("anna")
        val activity = AppHarness.signIn(username, password)
        val id = activity.createServer()
        val key = activity.app.store.get("media:$me:$id")!!
        assertEquals(sha256(key.toByteArray()), server.servers.getValue(id).mediaKeyHash)
        assertTrue(activity.shows(name) && activity.shows("общий"))
        assertTrue(activity.onRail())
    }

    @Test
    fun inviteSharesTheLinkWithCodeServerAndKey() {
        val (me, username, password) = AppHarness.account("anna")
        val activity = AppHarness.signIn(username, password)
        val id = activity.createServer()
        activity.click("Пригласить")
        waitFor("the share sheet") { shadowOf(activity).peekNextStartedActivity() != null }
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://messenger.example/app?invite=${server.servers.getValue(id).invite}#server=$id&key=${activity.app.mediaKey(id)}",
            shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pastedInviteJoinsAndKeepsTheKey() {
        val owner = AppHarness.account("owner").first
        val key = key()
        val (id, code) = ownServer(owner, key)
        val (me, username, password) = AppHarness.account("anna")
        val activity = AppHarness.signIn(username, password)
        activity.paste("https://messenger.example/app?invite=$code#server=$id&key=$key")
        activity.waitText("Текстовый канал")
        assertEquals(key, activity.app.store.get("media:$me:$id"))
        assertTrue(me in server.servers.getValue(id).members)
        waitFor("the server on the rail") { activity.onRail() }
    }

    @Test
    fun openedLinkWithoutKeyJoinsAfterSignInWithTheVoiceNotice() {
        val owner = AppHarness.account("owner").first
        val (id, code) = ownServer(owner, key())
        val (me, username, password) = AppHarness.account("anna")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/app?invite=$code")).addCategory(Intent.CATEGORY_BROWSABLE)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(NativeActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        AppHarness.grantAll()
        val activity = Robolectric.buildActivity(NativeActivity::class.java, link.setPackage(app.packageName)).setup().get()
        AppHarness.current = activity
        val root = activity.window.decorView
        root.findViewWithTag<EditText>("auth-username").setText(username)
        root.findViewWithTag<EditText>("auth-password").setText(password)
        root.findViewWithTag<View>("auth-submit").performClick()
        activity.waitText("Для голоса нужна полная ссылка с ключом")
        assertTrue(me in server.servers.getValue(id).members && activity.shows("общий"))
        activity.row("Голосовой").performClick()
        activity.waitText("Ключа этого сервера нет на устройстве")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun inviteWhoseKeyDoesNotMatchIsRefused() {
        val owner = AppHarness.account("owner").first
        val key = key()
        val (id, code) = ownServer(owner, key)
        val other = ownServer(owner, key()).first
        val (_, username, password) = AppHarness.account("anna")
        val activity = AppHarness.signIn(username, password)
        fun refused(link: String, message: String) { activity.notice(""); activity.paste(link); activity.waitText(message) }
        refused("https://messenger.example/app?invite=$code#server=$id&key=${key()}", "Ключ приглашения не совпадает с сервером")
        // The right key, but the link names another server.
        refused("https://messenger.example/app?invite=$code#server=$other&key=$key", "Ключ приглашения не совпадает с сервером")
        assertNull(activity.app.mediaKey(id))
        refused("https://messenger.example/app?invite=wrong#server=$id&key=$key", "Приглашение недействительно")
        refused("https://messenger.example/app#server=$id&key=$key", "В ссылке нет кода приглашения")
    }

    @Test
    fun textChannelOpensItsChatAndVoiceChannelStartsTheCall() {
        val (_, username, password) = AppHarness.account("anna")
        val activity = AppHarness.signIn(username, password)
        val id = activity.createServer()
        activity.row("общий").performClick()
        activity.waitText("Сообщение")
        activity.click(name)
        activity.waitText("Голосовой канал")
        activity.row("Голосовой").performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        val voice = server.servers.getValue(id).channels.first { it.kind == "voice" }
        assertEquals(listOf("channel", voice.id, activity.app.mediaKey(id)), listOf("kind", "target", "key").map { started.getStringExtra(it) })
    }
}
