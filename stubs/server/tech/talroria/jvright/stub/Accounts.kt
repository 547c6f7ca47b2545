// Replacement of the JVRight API for this host, in memory: sign-in, registration by e-mail link,
// recovery, legal consent, profile, sign-out and account deletion.
package tech.talroria.jvright.stub

import com.google.gson.JsonObject
import java.time.LocalDate

private const val DAY = 24L * 3600 * 1000

/** Starts a session for the account, sets the jvright_session cookie and answers the account. */
fun Call.signedIn(account: Account): JsonObject {
    val session = server.startSession(account.id)
    setCookie("jvright_session", session.token, (session.expires - now()) / 1000)
    return account.me()
}

/** Checks a consent {birth_date (yyyy-MM-dd), agree, guardian, consent_version}; answers the birth date. */
private fun StubServer.consent(body: JsonObject): String {
    ensure(body.str("consent_version") == legalVersion.toString(), 409, "Документы обновились. Откройте их и подтвердите снова")
    val birth = body.str("birth_date")
    val years = age(birth) ?: fail(422, "Укажите дату рождения в формате ГГГГ-ММ-ДД")
    ensure(!LocalDate.parse(birth).isAfter(LocalDate.now()) && years <= 120, 422, "Проверьте дату рождения")
    ensure(years >= 14, 403, "JVRight доступен с 14 лет")
    ensure(body.flag("agree"), 422, "Примите пользовательское соглашение и политику конфиденциальности")
    ensure(years >= 18 || body.flag("guardian"), 422, "Нужно согласие родителя или законного представителя")
    return birth
}

private fun StubServer.mailRegistration(r: Registration) = mail(r.email, "Подтвердите почту для JVRight",
    "Здравствуйте, ${r.displayName}!\nЧтобы завершить регистрацию логина ${r.username}, откройте ссылку в течение суток:\nhttps://primary.example/app#register=${r.token}")

internal fun StubServer.installAccounts() {
    post("/api/login") {
        val login = body.str("username").trim()
        val password = body.str("password")
        val account = byLogin(login)
        if (account == null || !checkPassword(account.password, password)) {
            val pending = registrations.any { it.expires > now() && (it.username.equals(login, true) || it.email.equals(login, true)) && checkPassword(it.password, password) }
            fail(if (pending) 403 else 401, if (pending) "Подтвердите почту: откройте ссылку из письма" else "Неверный логин или пароль")
        }
        signedIn(account)
    }
    get("/api/legal") { jo("version" to legalVersion.toString()) }
    post("/api/legal/accept") {
        user.birthDate = consent(body)
        user.consent = legalVersion
        user.me()
    }
    post("/api/register") {
        val username = body.str("username").trim()
        val displayName = body.str("display_name").trim()
        val email = body.str("email").trim()
        val password = body.str("password")
        ensure(Regex("[a-zA-Z0-9_]{3,32}").matches(username), 422, "Логин: от 3 до 32 латинских букв, цифр или знаков _")
        ensure(displayName.length in 1..48, 422, "Введите имя от 1 до 48 символов")
        ensure(email.length <= 254 && Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email), 422, "Введите корректный email")
        ensure(password.length in 10..128, 422, "Пароль должен быть не короче 10 символов")
        val birth = consent(body)
        registrations.removeAll { it.expires <= now() || it.email.equals(email, true) }
        ensure(byLogin(username) == null && registrations.none { it.username.equals(username, true) }, 409, "Этот логин уже занят")
        ensure(byLogin(email) == null, 409, "Эта почта уже зарегистрирована. Войдите или восстановите доступ")
        val registration = Registration(token(), token(), username, displayName, email, hashPassword(password), birth, legalVersion, now() + DAY)
        registrations += registration
        setCookie("jvright_registration", registration.cookie, DAY / 1000)
        mailRegistration(registration)
        jo("message" to "Письмо отправлено на $email", "email" to email)
    }
    post("/api/registration/complete") {
        val registration = registrations.firstOrNull { it.token == body.str("token") && it.expires > now() }
            ?: fail(400, "Ссылка недействительна или устарела. Зарегистрируйтесь ещё раз")
        ensure(checkPassword(registration.password, body.str("password")), 400, "Неверный пароль")
        ensure(byLogin(registration.username) == null && byLogin(registration.email) == null, 409, "Этот логин уже занят")
        registrations -= registration
        val account = Account(newId(), registration.username, registration.displayName, registration.email, registration.password, registration.birthDate, registration.consent)
        accounts[account.id] = account
        setCookie("jvright_registration", "", 0)
        signedIn(account)
    }
    post("/api/registration/resend") {
        val registration = registrations.firstOrNull { it.cookie == cookie("jvright_registration") && it.expires > now() }
            ?: fail(404, "Регистрация не найдена. Заполните форму ещё раз")
        registration.expires = now() + DAY
        mailRegistration(registration)
        jo("message" to "Письмо отправлено")
    }
    post("/api/recovery/request") {
        val email = body.str("email").trim()
        val mode = body.str("mode").ifEmpty { "both" }
        accounts.values.firstOrNull { it.email.equals(email, true) }?.let { account ->
            val text = StringBuilder("Здравствуйте, ${account.displayName}!")
            if (mode != "reset") text.append("\nВаш логин: ${account.username}")
            if (mode != "login") {
                val reset = token()
                resets[reset] = account.id to now() + 3600_000
                text.append("\nЧтобы задать новый пароль, откройте ссылку в течение часа:\nhttps://primary.example/app#reset=$reset")
            }
            mail(account.email, "Доступ к JVRight", text.toString())
        }
        jo("message" to "Если эта почта зарегистрирована, мы отправили на неё логин и ссылку для смены пароля")
    }
    post("/api/recovery/reset") {
        val reset = body.str("token")
        val (uid, expires) = resets[reset] ?: fail(400, "Ссылка недействительна или устарела")
        val account = accounts[uid]?.takeIf { expires > now() } ?: fail(400, "Ссылка недействительна или устарела")
        val password = body.str("password")
        ensure(password.length in 10..128, 422, "Пароль должен быть не короче 10 символов")
        account.password = hashPassword(password)
        resets.values.removeIf { it.first == uid }
        sessions.values.removeIf { it.user == uid }
        jo("message" to "Пароль изменён")
    }
    get("/api/me") { user.me() }
    post("/api/logout") {
        session?.let { sessions.remove(it.token) }
        setCookie("jvright_session", "", 0)
    }
    post("/api/account/deletion") {
        ensure(body.str("username").equals(user.username, true) && checkPassword(user.password, body.str("password")), 403, "Неверный логин или пароль")
        ensure(body.flag("confirmed"), 422, "Подтвердите удаление аккаунта")
        val id = "%06d".format(deletions.size + 1)
        deletions += jo("id" to id, "user_id" to uid, "created_at" to now())
        jo("id" to id, "status" to "pending")
    }
    post("/api/profile") {
        val name = body.str("display_name").trim()
        ensure(name.length in 1..48, 422, "Введите имя от 1 до 48 символов")
        user.displayName = name
        if (body.has("avatar")) user.avatar = body.str("avatar")
        user.me()
    }
}
