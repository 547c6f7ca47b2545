package tech.talroria.jvright

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tech.talroria.jvright.AppHarness.Peer
import tech.talroria.jvright.AppHarness.click
import tech.talroria.jvright.AppHarness.idle
import tech.talroria.jvright.AppHarness.server
import tech.talroria.jvright.AppHarness.shows
import tech.talroria.jvright.AppHarness.type
import tech.talroria.jvright.AppHarness.view
import tech.talroria.jvright.AppHarness.waitFor
import tech.talroria.jvright.AppHarness.waitText
import tech.talroria.jvright.SocialUi.choose
import tech.talroria.jvright.SocialUi.confirm
import tech.talroria.jvright.SocialUi.dialog
import tech.talroria.jvright.SocialUi.field
import tech.talroria.jvright.SocialUi.row

/** Dialogs and list rows of the friends and servers pages. */
internal object SocialUi {
    /** The latest dialog, its first field (ask / report) and a tap on one of its list items. */
    fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    fun AlertDialog.field(): EditText = (shadowOf(this).view as ViewGroup).getChildAt(0) as EditText
    fun AlertDialog.choose(item: Int) { shadowOf(this).clickOnItem(item); idle() }
    fun AlertDialog.confirm() { getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    /** The list row (NativeUi.item) that holds this title two levels up. */
    fun NativeActivity.row(title: String) = view<View>(title).parent.parent as View
}

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    private fun friendsWith(me: String, other: String) {
        Peer(other).request("/api/friends", obj("user_id" to me))
        Peer(me).request("/api/friends/$other", obj("action" to "accept"))
    }

    private fun NativeActivity.longPress(name: String) { row(name).performLongClick(); idle() }

    @Test
    fun friendsPageListsFriendsAndRequestsThatCanBeAcceptedOrCancelled() {
        val (me, username, password) = AppHarness.account("anna")
        val fedor = AppHarness.account("fedor").first
        val irina = AppHarness.account("irina").first
        val oleg = AppHarness.account("oleg").first
        friendsWith(me, fedor)
        Peer(irina).request("/api/friends", obj("user_id" to me))
        Peer(me).request("/api/friends", obj("user_id" to oleg))
        val activity = AppHarness.signIn(username, password)
        activity.waitText("Oleg")
        listOf("Входящие заявки", "Исходящие заявки", "Fedor", "Irina").forEach { assertTrue(it, activity.shows(it)) }
        activity.click("Принять")
        waitFor("Irina accepted") { server.areFriends(me, irina) && !activity.shows("Входящие заявки") }
        activity.click("Отменить")
        waitFor("request to Oleg cancelled") { (me to oleg) !in server.requests && !activity.shows("Oleg") }
        assertTrue(activity.shows("Irina") && activity.shows("Fedor"))
    }

    @Test
    fun searchFindsPeopleAndSendsARequest() {
        val (me, username, password) = AppHarness.account("anna")
        val (sveta, svetaLogin) = AppHarness.account("sveta")
        val activity = AppHarness.signIn(username, password)
        activity.type("Найти по имени или логину", "@$svetaLogin")
        activity.click("Найти")
        activity.waitText("Sveta")
        activity.click("Добавить Sveta")
        activity.waitText("Заявка отправлена")
        assertTrue((me to sveta) in server.requests)
        assertTrue(activity.shows("Исходящие заявки"))
        activity.type("Найти по имени или логину", "nobody-${System.nanoTime()}")
        activity.click("Найти")
        activity.waitText("Никого не найдено")
    }

    @Test
    fun requestRulesShowTheServersAnswers() {
        val (me, username, password) = AppHarness.account("anna")
        val (sveta, svetaLogin) = AppHarness.account("sveta")
        val (pavel, pavelLogin) = AppHarness.account("pavel")
        val ivan = AppHarness.account("ivan").first
        Peer(pavel).request("/api/friends", obj("user_id" to me))
        Peer(ivan).request("/api/friends", obj("user_id" to me))
        val activity = AppHarness.signIn(username, password)
        fun add(login: String, name: String) {
            activity.type("Найти по имени или логину", login); activity.click("Найти")
            waitFor("$name found") { runCatching { activity.view<View>("Добавить $name") }.isSuccess }
            activity.click("Добавить $name")
        }
        add(svetaLogin, "Sveta")
        activity.waitText("Заявка отправлена")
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
        assertFalse(server.areFriends(me, ivan) || server.areFriends(me, sveta))
    }

    @Test
    fun personActionsWriteReportAndBlock() {
        val (me, username, password) = AppHarness.account("anna")
        val fedor = AppHarness.account("fedor").first
        friendsWith(me, fedor)
        val activity = AppHarness.signIn(username, password)
        activity.waitText("Fedor")
        activity.longPress("Fedor")
        dialog().choose(0)
        activity.waitText("Сообщение")
        assertTrue(activity.shows("Fedor"))
        activity.click("Друзья")
        activity.waitText("Заблокированные")
        activity.longPress("Fedor")
        dialog().choose(4)
        dialog().apply { choose(2); field().setText("Угрожал в чате"); confirm() }
        activity.waitText("Жалоба отправлена оператору")
        val report = server.reports.last()
        assertEquals(listOf(me, fedor, "threats", "Угрожал в чате"), listOf("reporter_id", "target_id", "reason", "evidence").map { report.s(it) })
        activity.longPress("Fedor")
        dialog().choose(3)
        activity.waitText("Пользователь заблокирован")
        assertTrue((me to fedor) in server.blocks && !server.areFriends(me, fedor))
        assertFalse(activity.shows("Fedor"))
    }

    @Test
    fun blockedPeopleCanBeUnblocked() {
        val (me, username, password) = AppHarness.account("anna")
        val boris = AppHarness.account("boris").first
        Peer(me).request("/api/safety/blocks/$boris", obj("blocked" to true))
        val activity = AppHarness.signIn(username, password)
        activity.click("Заблокированные")
        activity.waitText("Boris")
        activity.click("Разблокировать")
        activity.waitText("Список пуст")
        assertFalse((me to boris) in server.blocks)
    }
}
