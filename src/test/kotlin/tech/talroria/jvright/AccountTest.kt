package tech.talroria.jvright

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.talroria.jvright.AppHarness.idle
import tech.talroria.jvright.AppHarness.waitText

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun signInOpensTheMainScreenAndAWrongPasswordShowsTheServersMessage() {
        val (_, username, password) = AppHarness.account("anna")
        AppHarness.grantAll()
        val activity = AppHarness.open()
        val root = activity.window.decorView
        root.findViewWithTag<EditText>("auth-username").setText(username)
        root.findViewWithTag<EditText>("auth-password").setText("wrong-password")
        root.findViewWithTag<View>("auth-submit").performClick()
        idle()
        activity.waitText("Неверный")
        root.findViewWithTag<EditText>("auth-password").setText(password)
        root.findViewWithTag<View>("auth-submit").performClick()
        activity.waitText("Друзья")
        assertEquals(username, activity.app.me?.s("username"))
        assertTrue(activity.app.store.get("cookie:jvright_session") != null)
    }
}
