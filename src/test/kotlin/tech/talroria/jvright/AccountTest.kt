/*
 * Robolectric tests drive NativeActivity against a test server through sign-in, registration with
 * age rules, password recovery, legal consent, the permissions gate, sign-out, session expiry and
 * account deletion. They check both the visible text and the server's recorded state. Each test
 * makes its own accounts. Registration usernames carry a nanoTime suffix so runs do not collide.
 */
package tech.talroria.jvright

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The sign-in screen is recognised by its greeting text.
     */
    private fun NativeActivity.waitSignInScreen() = waitText("С возвращением!")
    /**
     * Waits until the status view shows exactly this text.
     */
    private fun NativeActivity.status(text: String) { current = this; waitFor("status \"$text\"") { status.text.toString() == text } }
    /**
     * First checkbox whose label starts with prefix; the !! fails the test when none exists.
     */
    private fun NativeActivity.box(prefix: String) = window.decorView.find(CheckBox::class.java) { it.text.startsWith(prefix) }!!
    /** Fills the registration form. */
    private fun NativeActivity.fill(username: String, name: String, repeat: String) {
        // The email is built from the username and the password is fixed, so only repeat varies
        // and a test can provoke the mismatch check.
        mapOf("username" to username, "name" to name, "email" to "$username@mail.example", "password" to "long-password-1", "repeat" to repeat)
            .forEach { (tag, value) -> tagged("auth-$tag").setText(value) }
    }

    /**
     * Takes the cookie value between '=' and ';': "jvright_session=abc; Path=/" gives abc.
     */
    private fun sessionToken(activity: NativeActivity) = activity.app.store.get("cookie:jvright_session")!!.substringAfter('=').substringBefore(';')

    @Test
    fun signInOpensTheMainScreenAndAWrongPasswordShowsTheServersMessage() {
        val (_, username, password) = account("anna")
        grantAll()
        val activity = open()
        activity.submit("", "")
        // Empty fields are refused with one message per field.
        assertTrue(activity.shows("Введите логин или email.") && activity.shows("Введите пароль."))
        assertEquals("Войти", activity.view<Button>("Войти").text)
        activity.submit(username, "wrong-password")
        activity.waitText("Неверный логин или пароль")
        // After a failed attempt by username, signing in by email with the right password
        // succeeds.
        activity.submit("$username@example.com", password)
        activity.waitText("Друзья")
        assertEquals(username, activity.app.me?.s("username"))
        assertTrue(activity.app.store.get("cookie:jvright_session") != null)
    }

    @Test
    fun registrationAsksTheGuardianOfAMinorThenTheMailedLinkConfirmsTheAddress() {
        grantAll()
        val activity = open()
        // nanoTime modulo 10^9 keeps the name short and different between runs.
        val username = "reg_${System.nanoTime() % 1_000_000_000}"
        val email = "$username@mail.example"
        activity.click("Регистрация")
        activity.waitText("2000-01-31")
        activity.fill(username, "Вера", "long-password-1")
        // Sixteen years old falls in the 14–17 range whose checkbox must be ticked.
        val birth = LocalDate.now().minusYears(16).toString()
        activity.type("2000-01-31", birth)
        val guardian = activity.box("Мне 14–17 лет")
        activity.box("Принимаю условия").isChecked = true
        // The first submit, with the guardian box unticked, is refused.
        activity.submit()
        activity.waitText("Нужно согласие родителя или законного представителя")
        guardian.isChecked = true
        activity.submit()
        activity.waitText("Подтверждение почты")
        val link = server.lastLink(email, "register")!!

        // The mailed code pasted under a different host is refused.
        activity.type("https://primary.example/app#register=…", "https://other.example/app#register=" + link.substringAfter('='))
        activity.type("Пароль", "long-password-1")
        activity.click("Подтвердить")
        activity.status("Нужна ссылка JVRight из письма")
        // A resend produces a second mail, and the latest link is the one that works.
        activity.click("Отправить письмо ещё раз")
        activity.status("Письмо отправлено")
        assertEquals(2, server.mails(email).size)
        activity.type("https://primary.example/app#register=…", server.lastLink(email, "register")!!)
        activity.type("Пароль", "long-password-1")
        activity.click("Подтвердить")
        activity.waitText("Друзья")
        assertEquals(username, activity.app.me?.s("username"))
        assertEquals(birth, server.byLogin(username)!!.birthDate)
    }

    @Test
    fun birthDateRulesDecideTheGuardianBoxAndTheServerRefusesUnder14() {
        val activity = open()
        activity.click("Регистрация")
        activity.waitText("2000-01-31")
        // plusDays(1) makes the person one day short of the given age.
        fun birth(years: Long, days: Long = 0) { activity.type("2000-01-31", LocalDate.now().minusYears(years).plusDays(days).toString()) }
        birth(14)
        val guardian = activity.box("Мне 14–17 лет")
        val agree = activity.box("Принимаю условия")
        // One day short of 18 still shows the guardian box.
        birth(18, 1); assertEquals(View.VISIBLE, guardian.visibility)
        agree.isChecked = true; guardian.isChecked = true
        // Exactly 18 hides it and clears both boxes.
        birth(18); assertEquals(View.GONE, guardian.visibility)
        assertFalse(agree.isChecked || guardian.isChecked)
        // One day short of 14 hides it too, as does the invalid month 13.
        birth(14, 1); assertEquals(View.GONE, guardian.visibility)
        activity.type("2000-01-31", "2010-13-01"); assertEquals(View.GONE, guardian.visibility)
        val username = "kid_${System.nanoTime() % 1_000_000_000}"
        activity.fill(username, "Петя", "long-password-2")
        // repeat differs from the fixed password, so this submit fails the match check.
        activity.submit()
        assertTrue(activity.shows("Пароли должны совпадать."))
        activity.tagged("auth-repeat").setText("long-password-1")
        // At 13 the form is otherwise valid; the refusal and the empty mailbox show the server
        // stops registration.
        birth(13); agree.isChecked = true
        activity.submit()
        activity.waitText("JVRight доступен с 14 лет")
        assertTrue(server.mails("$username@mail.example").isEmpty())
    }

    @Test
    fun recoveryMailsTheLoginAndALinkThatSetsANewPassword() {
        val (_, username, _) = account("olga")
        grantAll()
        val activity = open()
        activity.click("Не получается войти?")
        activity.waitText("Восстановление доступа")
        activity.type("Электронная почта", "$username@example.com")
        val send = activity.view<Button>("Получить логин и ссылку")
        send.performClick()
        activity.waitText("Если эта почта зарегистрирована")
        // Right after sending, the button counts down 60 seconds; advancing 61 s re-enables it.
        assertEquals("Повторить через 60 с", send.text); assertFalse(send.isEnabled)
        advance(61_000)
        assertEquals("Отправить повторно", send.text); assertTrue(send.isEnabled)
        assertTrue(server.mails("$username@example.com").last().body.contains("Ваш логин: $username"))
        val link = server.lastLink("$username@example.com", "reset")!!
        // A link without a reset code is refused.
        activity.type("https://primary.example/app#reset=…", "https://primary.example/app#login=x")
        activity.click("Сменить пароль")
        activity.status("В ссылке нет кода восстановления")
        activity.type("https://primary.example/app#reset=…", link)
        // A password under the 10-character minimum is refused.
        activity.type("Новый пароль (не менее 10 символов)", "short")
        activity.click("Сменить пароль")
        activity.status("Пароль должен быть не короче 10 символов")
        activity.type("Новый пароль (не менее 10 символов)", "brand-new-password")
        activity.click("Сменить пароль")
        activity.waitText("Пароль изменён. Теперь войдите")
        activity.submit(username, "brand-new-password")
        activity.waitText("Друзья")
    }

    @Test
    fun aNewerLegalVersionAsksForConsentBeforeTheMainScreen() {
        val (id, username, password) = account("lev")
        // Consent one version behind makes the consent screen appear after sign-in; server.lock
        // guards the server's shared state.
        synchronized(server.lock) { server.account(id)!!.consent = server.legalVersion - 1 }
        grantAll()
        val activity = open()
        activity.submit(username, password)
        activity.waitText("Согласие с документами")
        activity.waitText("Принимаю условия")
        activity.click("Продолжить")
        // Continue checks the birth date first, then the terms box.
        activity.status("Укажите дату рождения в формате ГГГГ-ММ-ДД")
        activity.type("2000-01-31", "1995-05-05")
        activity.click("Продолжить")
        activity.status("Примите пользовательское соглашение и политику конфиденциальности")
        activity.box("Принимаю условия").isChecked = true
        activity.click("Продолжить")
        activity.waitText("Друзья")
        assertEquals(server.legalVersion, server.account(id)!!.consent)
        // Both the new consent version and the birth date reach the server.
        assertEquals("1995-05-05", server.account(id)!!.birthDate)
    }

    @Test
    fun thePermissionsGateOpensTheMainScreenOnceEveryStepIsGranted() {
        val (_, username, password) = account("petr")
        // Permissions are not granted here, so sign-in stops at the gate; recreate checks that the
        // gate comes back after a configuration change.
        val controller = start()
        controller.get().submit(username, password)
        controller.get().waitText("Разрешения для JVRight")
        val activity = controller.recreate().get()
        activity.waitText("Разрешения для JVRight")
        assertTrue(activity.shows("1. Уведомления — нужно разрешить"))
        activity.click("Разрешить и продолжить")
        val asked = shadowOf(activity).lastRequestedPermission
        // The first step requests only the notifications permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Delivering the result by hand moves the gate to the microphone step, while the main
        // screen stays hidden.
        @Suppress("DEPRECATION") activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(activity.shows("1. Уведомления — разрешено") && activity.shows("Чтобы собеседник слышал вас"))
        assertFalse(activity.shows("Друзья"))
        grantAll()
        // With everything granted, a pause and resume is enough for the gate to open the main
        // screen.
        controller.pause().resume()
        activity.waitText("Друзья")
    }

    @Test
    fun signOutEndsTheSessionAndAnotherPersonCanSignIn() {
        val (id, username, password) = account("ivan")
        val activity = signIn(username, password)
        val token = sessionToken(activity)
        activity.click("Профиль")
        activity.waitText("Удалить аккаунт")
        activity.click("Выйти")
        activity.waitSignInScreen()
        assertNull(activity.app.me)
        assertNull(activity.app.store.get("cookie:jvright_session"))
        // The old token is gone from the server, so sign-out ended the session there as well.
        assertFalse(synchronized(server.lock) { server.sessions.containsKey(token) })
        val (other, otherName, otherPassword) = account("maria")
        activity.submit(otherName, otherPassword)
        activity.waitText("Друзья")
        assertEquals(other, activity.app.me?.s("id"))
        // A different account signs in within the same activity.
        assertTrue(other != id)
    }

    @Test
    fun anExpiredSessionReturnsToSignInNowAndAtTheNextStart() {
        val (id, username, password) = account("gleb")
        val activity = signIn(username, password)
        server.expireSessions(id)
        activity.type("Найти по имени или логину", "anyone")
        activity.click("Найти")
        // The first request after expiry returns to sign-in. The cookie stays stored until the
        // next start clears it.
        activity.waitSignInScreen()
        assertNull(activity.app.me)
        assertNotNull(activity.app.store.get("cookie:jvright_session"))
        val next = open()
        next.waitSignInScreen()
        assertNull(next.app.store.get("cookie:jvright_session"))
    }

    @Test
    fun deletingTheAccountNeedsThePasswordAndShowsTheRequestNumber() {
        val (id, username, password) = account("dina")
        val activity = signIn(username, password)
        activity.click("Профиль")
        activity.click("Удалить аккаунт")
        // A wrong password shows the server's message and deletes nothing.
        dialog().answer("wrong-password")
        activity.status("Неверный логин или пароль")
        activity.click("Удалить аккаунт")
        dialog().answer(password)
        val shown = dialog("Номер:")
        val request = synchronized(server.lock) { server.deletions.last() }
        assertEquals(id, request.get("user_id").asString)
        // The dialog shows the id of the deletion request the server recorded for this user.
        assertTrue(shadowOf(shown).message.contains("Номер: " + request.get("id").asString))
    }
}
