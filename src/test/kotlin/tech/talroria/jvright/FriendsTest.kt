/*
 * Signs Anna in against the in-process server and checks the friends page: listing friends and
 * requests, accepting and cancelling, searching, the server's answers to request rules, and the
 * per-person actions to write, report and block, then unblock. The other people are set up
 * directly through Peer requests before or during a test, and each step waits for the server's
 * state and the page's text to agree.
 */
package tech.talroria.jvright

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @Test
    fun friendsPageListsFriendsAndRequestsThatCanBeAcceptedOrCancelled() {
        val (me, username, password) = account("anna")
        val fedor = account("fedor").first
        val irina = account("irina").first
        val oleg = account("oleg").first
        // Fedor is a friend, Irina has asked Anna, and Anna has asked Oleg, one of each kind of
        // row.
        befriend(me, fedor)
        Peer(irina).request("/api/friends", obj("user_id" to me))
        Peer(me).request("/api/friends", obj("user_id" to oleg))
        val activity = signIn(username, password)
        // Waiting for Oleg makes sure the page has loaded before the other rows are checked.
        activity.waitText("Oleg")
        listOf("Входящие заявки", "Исходящие заявки", "Fedor", "Irina").forEach { assertTrue(it, activity.shows(it)) }
        // The only accept button belongs to Irina's incoming request.
        activity.click("Принять")
        // Once Irina is a friend, the incoming section disappears because it is empty.
        waitFor("Irina accepted") { server.areFriends(me, irina) && !activity.shows("Входящие заявки") }
        activity.click("Отменить")
        // The pair leaves server.requests and Oleg leaves the page.
        waitFor("request to Oleg cancelled") { (me to oleg) !in server.requests && !activity.shows("Oleg") }
        assertTrue(activity.shows("Irina") && activity.shows("Fedor"))
    }

    @Test
    fun searchFindsPeopleAndSendsARequest() {
        // signedIn returns Anna's id and the signed-in activity.
        val (me, activity) = signedIn()
        val (sveta, svetaLogin) = account("sveta")
        // A leading @ searches by login.
        activity.type("Найти по имени или логину", "@$svetaLogin")
        activity.click("Найти")
        activity.waitText("Sveta")
        activity.click("Добавить Sveta")
        activity.waitText("Заявка отправлена")
        assertTrue((me to sveta) in server.requests)
        assertTrue(activity.shows("Исходящие заявки"))
        // A nanoTime-based name matches nobody, so the empty answer is shown.
        activity.type("Найти по имени или логину", "nobody-${System.nanoTime()}")
        activity.click("Найти")
        activity.waitText("Никого не найдено")
    }

    @Test
    fun requestRulesShowTheServersAnswers() {
        val (me, username, password) = account("anna")
        val (sveta, svetaLogin) = account("sveta")
        val (pavel, pavelLogin) = account("pavel")
        val ivan = account("ivan").first
        // Pavel and Ivan ask Anna first, so each has an incoming request on her page.
        Peer(pavel).request("/api/friends", obj("user_id" to me))
        Peer(ivan).request("/api/friends", obj("user_id" to me))
        val activity = signIn(username, password)
        fun add(login: String, name: String) {
            activity.type("Найти по имени или логину", login); activity.click("Найти")
            waitFor("$name found") { runCatching { activity.view<View>("Добавить $name") }.isSuccess }
            activity.click("Добавить $name")
        }
        add(svetaLogin, "Sveta")
        activity.waitText("Заявка отправлена")
        // A second request to the same person gets the server's already-sent answer.
        add(svetaLogin, "Sveta")
        activity.waitText("Заявка уже отправлена")
        // Asking someone who already asked you makes you friends.
        add(pavelLogin, "Pavel")
        activity.waitText("Заявка отправлена")
        assertTrue(server.areFriends(me, pavel))
        // A request withdrawn meanwhile cannot be accepted.
        Peer(ivan).request("/api/friends/$me", obj("action" to "cancel"))
        activity.click("Принять")
        activity.waitText("Заявка не найдена")
        // Neither the withdrawn request nor the one to Sveta made a friendship.
        assertFalse(server.areFriends(me, ivan) || server.areFriends(me, sveta))
    }

    @Test
    fun personActionsWriteReportAndBlock() {
        val (me, username, password) = account("anna")
        val fedor = account("fedor").first
        befriend(me, fedor)
        val activity = signIn(username, password)
        activity.waitText("Fedor")
        // The first entry of the person's menu opens a chat with the message field.
        activity.hold("Fedor", 0)
        activity.waitText("Сообщение")
        assertTrue(activity.shows("Fedor"))
        activity.click("Друзья")
        activity.waitText("Заблокированные")
        // The fifth entry reports the person; the dialog then takes a reason and evidence.
        activity.hold("Fedor", 4)
        // The third reason is recorded as "threats", with the typed text as evidence.
        dialog().apply { choose(2); answer("Угрожал в чате") }
        activity.waitText("Жалоба отправлена оператору")
        val report = server.reports.last()
        assertEquals(listOf(me, fedor, "threats", "Угрожал в чате"), listOf("reporter_id", "target_id", "reason", "evidence").map { report.s(it) })
        // The fourth entry blocks, which also ends the friendship and drops Fedor from the list.
        activity.hold("Fedor", 3)
        activity.waitText("Пользователь заблокирован")
        assertTrue((me to fedor) in server.blocks && !server.areFriends(me, fedor))
        assertFalse(activity.shows("Fedor"))
    }

    @Test
    fun blockedPeopleCanBeUnblocked() {
        val (me, username, password) = account("anna")
        val boris = account("boris").first
        // Boris is blocked through the API before sign-in, so he appears on the blocked list.
        Peer(me).request("/api/safety/blocks/$boris", obj("blocked" to true))
        val activity = signIn(username, password)
        activity.click("Заблокированные")
        activity.waitText("Boris")
        activity.click("Разблокировать")
        activity.waitText("Список пуст")
        assertFalse((me to boris) in server.blocks)
    }
}
