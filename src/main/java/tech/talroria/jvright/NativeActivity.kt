/*
 * Runs the whole app on one activity. onCreate chooses between login, bootstrap and the permission
 * gate. bootstrap loads the account and keys, and resumeAfterPermissions opens the main screen or
 * whatever an intent asked for. Each page clears the shared shell and bumps pageVersion, and
 * pageLoop ties polling jobs to the open page, so opening another page cancels them. File pickers,
 * the QR scanner and screen capture return through onActivityResult, keyed by request code.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import com.google.gson.JsonObject
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.security.KeyPair
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import livekit.org.webrtc.SurfaceViewRenderer

/** The app's start and every screen: built in code with NativeUi. */
class NativeActivity : ComponentActivity() {
    val app get() = application as NativeApp
    val ui by lazy { NativeUi(this) }
    val muted get() = ui.muted
    internal val scope = MainScope()
    lateinit var status: TextView
    /**
     * Bumped by every page and by login, so a loop that captured it can tell its page is gone.
     */
    var pageVersion = 0
    val railServers = mutableListOf<JsonObject>()
    /**
     * Kept in the application rather than here, so the pending direct key pair and the ringing id
     * outlive this activity instance.
     */
    var directPair: KeyPair?
        get() = app.pendingDirectPair
        set(value) { app.pendingDirectPair = value }
    var ringingId: String?
        get() = app.ringingId
        set(value) { app.ringingId = value }
    /**
     * Passed with the screen-capture result to app.call.screen.
     */
    var screenHeight = 720
    /**
     * Key backup text waiting for the save picker's result (request 21). It is cleared once
     * written or cancelled.
     */
    var exportText: String? = null
    /**
     * Set from the chosen key backup file before the password is asked.
     */
    var importText: String? = null
    /**
     * The incoming-call poll. It is replaced on each resumeAfterPermissions, so only one runs.
     */
    var incomingJob: Job? = null
    internal lateinit var content: LinearLayout
    internal lateinit var scroll: ScrollView
    private lateinit var title: TextView
    private lateinit var rail: LinearLayout
    /**
     * A null or detached root means login or the permission screen replaced the content, so shell
     * must be rebuilt.
     */
    private var shellRoot: View? = null
    /**
     * The open page, or the page an intent asked for (show_call, show_recordings) before the main
     * screen opens.
     */
    private var pageKey = ""
    private var pageJob: Job? = null
    /**
     * Only one pick can be pending: a new document call replaces the action waiting here.
     */
    private var pendingResult: (suspend (Uri) -> Unit)? = null
    /**
     * A notification's intent, held until the account is loaded.
     */
    private var opened: Intent? = null
    /**
     * True while resumeAfterPermissions opens the first page, so notice holds its text back.
     */
    private var opening = false
    private var pendingNotice: String? = null
    /**
     * The gate shows its own views and needs the signed-in user's id.
     */
    private val permissions = StartupPermissions(this, { setContentView(it) }, { app.me?.s("id") })
    internal val deviceLink by lazy {
        NativeDeviceLink(this, app, scope, { deviceLinkBootstrap() }, DeviceLinkNotice(this)) {
            startActivityForResult(Intent(this, QrScannerActivity::class.java).putExtra(QrScannerActivity.ACCOUNT, app.uid()), SCAN)
        }
    }
    /**
     * Update checks run only while no call is active.
     */
    private val updater by lazy { AppUpdater(this, scope, { app.call == null }, noticeFunction()) }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        onBackPressedDispatcher.addCallback(this) {
            // Back returns to friends from any other page of a signed-in user. It closes the app
            // from friends or when signed out.
            if (app.me != null && pageKey != "friends") launch { friends() } else finish()
        }
        take(intent)
        // ensure returning false means no gate is needed, so the main screen opens now. If no
        // account is loaded, a stored session cookie lets bootstrap load it; without one the login
        // form opens.
        if (app.me != null) { if (!permissions.ensure(app.me!!.s("id"), ResumeAfterPermissionsOnCreate(this))) resumeAfterPermissions() }
        else if (app.store.get("cookie:jvright_session") == null) login()
        else launch { bootstrap() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
        // A new intent reopens the main screen to act on it, unless the permission gate is still
        // showing.
        if (app.me != null && !permissions.blocked) resumeAfterPermissions()
    }

    override fun onStart() {
        super.onStart()
        // watchIncoming polls only while this is true.
        app.messageNotices.foreground = true
        updater.onStart()
    }

    override fun onResume() {
        super.onResume()
        permissions.onResume()
    }

    override fun onStop() {
        app.messageNotices.foreground = false
        updater.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        deviceLink.close()
        // Cancelling scope stops every job launched here, including watchIncoming and the page
        // loops.
        scope.cancel()
        super.onDestroy()
    }

    /** Remembers what an opening intent asks for: an invite link, the call or the recordings. */
    private fun take(intent: Intent?) {
        val data = intent?.data
        // Only view intents for the invite host become pending invites, which
        // resumeAfterPermissions handles before anything else.
        if (intent?.action == Intent.ACTION_VIEW && data != null && data.host == "messenger.example") app.pendingInvite = data.toString()
        // When both extras are present, show_recordings wins over show_call.
        if (intent?.getBooleanExtra("show_call", false) == true) pageKey = "show_call"
        if (intent?.getBooleanExtra("show_recordings", false) == true) pageKey = "show_recordings"
        // A message or incoming-call notification opens its chat or call once the account is loaded.
        if (intent?.hasExtra("chat_target") == true || intent?.hasExtra("incoming_call") == true) opened = intent
    }

    /** Opens what a notification of the signed-in account asked for. */
    private suspend fun openFrom(asked: Intent) {
        val uid = app.uid()
        val call = asked.getStringExtra("incoming_call")
        if (call == null) {
            val kind = asked.getStringExtra("chat_kind").orEmpty()
            val target = asked.getStringExtra("chat_target").orEmpty()
            // A direct chat takes its friend's name. A channel takes the name from the first rail
            // server that has it, at one request per server. With no match, a generic title is
            // used.
            val name = if (kind == "direct") app.api.request("/api/friends").asJsonObject.getAsJsonArray("friends")
                .map { it.asJsonObject }.firstOrNull { it.s("id") == target }?.s("display_name") else railServers.firstNotNullOfOrNull { server ->
                app.api.request("/api/servers/${server.s("id")}").asJsonObject.getAsJsonArray("channels").map { it.asJsonObject }.firstOrNull { it.s("id") == target }?.s("name")
            }
            return chat(kind, target, name ?: "Сообщения")
        }
        // The ringing notice is removed whatever the call's state, since the activity now handles
        // it.
        app.incomingCalls.cancel(IncomingCallRoute(uid, call))
        val ringing = app.api.request("/api/calls/poll", obj("call_id" to call)).asJsonObject.get("call")?.takeIf { it.isJsonObject }?.asJsonObject
        // A call that is no longer ringing opens friends with a note.
        if (ringing == null || ringing.s("state") != "ringing") return friends().also { notice("Звонок уже завершён") }
        if (asked.getBooleanExtra("accept_call", false)) AcceptRinging(this, ringing)() else showRinging(ringing)
    }

    fun launch(block: suspend () -> Unit): Job = scope.launch { runGuarded(block) }

    fun notice(text: String) {
        // While the main screen is still opening, its first page would clear the text: keep it.
        if (opening) pendingNotice = text
        // status exists only once shell or login has set it.
        if (::status.isInitialized) status.text = text
    }

    /* Pages */

    private fun shell() {
        val root = ui.row().apply { gravity = Gravity.TOP; setBackgroundColor(ui.canvas) }
        rail = ui.column(8).apply { setBackgroundColor(ui.rail); gravity = Gravity.CENTER_HORIZONTAL }
        root.addView(ScrollView(this).apply { addView(rail) }, LinearLayout.LayoutParams(ui.dp(64), -1))
        val main = ui.column(12)
        root.addView(main, LinearLayout.LayoutParams(0, -1, 1f))
        title = ui.text("", 20f, ui.white, true)
        main.addView(title)
        status = ui.text("", 13f, ui.rose).apply { setPadding(0, ui.dp(6), 0, ui.dp(6)) }
        main.addView(status)
        content = ui.column()
        scroll = ScrollView(this).apply { addView(content) }
        main.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        shellRoot = root
    }

    /** Opens an empty page under the title; the rail shows only when someone is signed in. */
    fun page(name: String, key: String) {
        // Rebuilt when it is missing or detached, for example after login replaced the content
        // view.
        if (shellRoot?.parent == null) shell()
        // Bumping the version and cancelling pageJob ends the previous page's loops.
        pageVersion++
        pageJob?.cancel()
        pageKey = key
        title.text = name
        status.text = ""
        content.removeAllViews()
        rail.visibility = if (app.me == null) View.GONE else View.VISIBLE
    }

    fun label(text: String, size: Float = 14f, parent: LinearLayout = content, color: Int = ui.white): TextView =
        ui.text(text, size, color).apply { setPadding(0, ui.dp(6), 0, ui.dp(6)); parent.addView(this) }

    internal fun button(text: String, parent: LinearLayout = content, primary: Boolean = false, action: () -> Unit) =
        ui.action(text, primary, action).also { parent.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(6) }) }

    internal fun field(hint: String, parent: LinearLayout = content, secret: Boolean = false): EditText = EditText(this).apply {
        this.hint = hint
        setTextColor(ui.white)
        setHintTextColor(ui.muted)
        inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    /** Runs a job tied to the open page: it stops when another page opens. */
    internal fun pageLoop(block: suspend () -> Unit) {
        // Only the latest loop is kept, and page cancels it.
        pageJob = launch(block)
    }

    /** Asks for one value, then runs the action with it. */
    internal fun ask(name: String, hint: String, secret: Boolean = false, action: suspend (String) -> Unit) {
        val form = ui.column(16)
        val input = field(hint, form, secret)
        // The value is read and the field cleared before the action runs, so a typed password does
        // not stay in the dialog's view.
        AlertDialog.Builder(this).setTitle(name).setView(form)
            .setPositiveButton("Продолжить") { _, _ -> val value = input.text.toString(); input.text.clear(); launch { action(value) } }
            .setNegativeButton("Отмена", null).show()
    }

    /** Lets the user pick a file (open or create) and hands its address to the action. */
    internal fun document(create: Boolean, type: String, name: String = "", action: suspend (Uri) -> Unit) {
        // A second pick before the result arrives replaces this action, so onActivityResult runs
        // only the latest one.
        pendingResult = action
        val intent = Intent(if (create) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)
        if (create) intent.putExtra(Intent.EXTRA_TITLE, name)
        @Suppress("DEPRECATION") startActivityForResult(intent, DOCUMENT)
    }

    internal fun open(path: String) {
        // Paths are joined to ORIGIN and handed to whichever app opens the link.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + path)))
    }

    @Deprecated("Activity results of the platform API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        when (requestCode) {
            SCAN -> deviceLink.scanned(resultCode, data)
            // Request 21 writes the key backup. A null exportText returns without writing, and a
            // cancel drops the text.
            21 -> if (resultCode == RESULT_OK && uri != null) launch {
                TextFileWriter(this, uri, exportText ?: return@launch)(); exportText = null; notice("Резервная копия ключа сохранена")
            } else exportText = null
            // Request 22 carries screen-capture consent, passed with screenHeight to the running
            // call.
            22 -> if (resultCode == RESULT_OK && data != null) app.call?.screen(data, screenHeight)
            DOCUMENT -> {
                // Taken and cleared before anything else, so a cancelled pick never runs the
                // action later.
                val action = pendingResult; pendingResult = null
                if (resultCode == RESULT_OK && uri != null && action != null) launch { action(uri) }
            }
        }
    }

    /* Account */

    fun login() {
        // Bumping pageVersion tells loops that captured the old value that their page is gone.
        app.me = null
        pageVersion++
        pageKey = "login"
        // lateinit lets the callbacks refer to the form that is still being built.
        lateinit var form: NativeAuthView
        val birth = EditText(this)
        val agree = CheckBox(this)
        val guardian = CheckBox(this)
        // The legal fields load the first time the form switches to registering.
        form = NativeAuthView(this, false, { registering -> if (registering) launch { legalFields(form, birth, agree, guardian) } }, {
            if (form.validate()) {
                val body = obj("username" to form.username.text.toString().trim(), "password" to form.password.text.toString())
                if (form.register) {
                    body.addProperty("display_name", form.displayName.text.toString().trim())
                    body.addProperty("email", form.email.text.toString().trim())
                    // consentBody's fields are copied into the same JSON, with an empty version.
                    consentBody(birth, agree, guardian, "").entrySet().forEach { (name, value) -> body.add(name, value) }
                }
                form.busy = true
                launch { AuthAction(form.register, this, body, form)() }
            }
        }, { deviceLink.receive() }, { completeRegistration() }, { recovery() }, { open(it) })
        // Errors shown through notice land in the form's own error view.
        status = form.error
        setContentView(form)
    }

    /** The birth date, agreement and guardian boxes of the registration form. */
    private suspend fun legalFields(form: NativeAuthView, birth: EditText, agree: CheckBox, guardian: CheckBox) {
        // Loaded once: a form that already has the fields keeps them.
        if (form.legalFields.childCount > 0) return
        val cfg = app.api.request("/api/legal").asJsonObject
        consentFields(form.legalFields, cfg, birth, agree, guardian)
        // The guardian box starts hidden, and BirthdateWatcher decides from the typed date when it
        // applies.
        birth.addTextChangedListener(BirthdateWatcher(guardian, agree, form))
        guardian.visibility = View.GONE
    }

    private fun consentFields(parent: LinearLayout, cfg: JsonObject, birth: EditText, agree: CheckBox, guardian: CheckBox) {
        label("Дата рождения (ГГГГ-ММ-ДД)", 13f, parent)
        birth.hint = "2000-01-31"
        birth.setTextColor(ui.white)
        birth.setHintTextColor(ui.muted)
        parent.addView(birth)
        agree.text = "Принимаю условия и политику конфиденциальности (версия ${cfg.s("version")})"
        guardian.text = "Мне 14–17 лет, и мой законный представитель согласен"
        listOf(agree, guardian).forEach { it.setTextColor(ui.white); parent.addView(it) }
        ui.action("Открыть документы", false) { open("/documents") }.also { parent.addView(it) }
    }

    fun legal() {
        page("Согласие с документами", "legal")
        label("Документы обновились. Подтвердите возраст и согласие, чтобы продолжить.", 14f, content, muted)
        val birth = EditText(this)
        val agree = CheckBox(this)
        val guardian = CheckBox(this)
        // The fields appear only after /api/legal answers, because the agreement text names its
        // version.
        launch {
            val cfg = app.api.request("/api/legal").asJsonObject
            consentFields(content, cfg, birth, agree, guardian)
            button("Продолжить", primary = true) { launch { acceptLegal(birth, agree, guardian, cfg) } }
            button("Выйти") { launch { LogoutAction(this)() } }
        }
    }

    fun completeRegistration() {
        page("Подтверждение почты", "register")
        label("Скопируйте ссылку подтверждения из письма и введите пароль.", 14f, content, muted)
        val link = field("https://primary.example/app#register=…")
        val password = field("Пароль", secret = true)
        button("Подтвердить", primary = true) { launch { completeRegistrationLinkAction(link, password) } }
        button("Отправить письмо ещё раз") { launch { resendRegistrationAction() } }
        button("Ко входу") { login() }
    }

    private fun recovery() {
        page("Восстановление доступа", "recovery")
        label("Пришлём логин и ссылку для нового пароля на почту аккаунта.", 14f, content, muted)
        val email = field("Электронная почта")
        lateinit var send: android.widget.Button
        // The button is disabled before the request and passed to sendRecoveryRequest along with
        // the email field.
        send = button("Получить логин и ссылку") { send.isEnabled = false; launch { sendRecoveryRequest(this, email, send) } }
        val link = field("https://primary.example/app#reset=…")
        val password = field("Новый пароль (не менее 10 символов)", secret = true)
        button("Сменить пароль", primary = true) { launch { resetPassword(this, link, password) } }
        button("Ко входу") { login() }
    }

    /** Loads the signed-in account, its keys and consent, then opens the main screen. */
    suspend fun bootstrap(password: String? = null) {
        // Only a 401 means the session is gone: the session is cleared and the login form shown.
        // Other errors propagate to the caller.
        val me = try { app.api.request("/api/me").asJsonObject } catch (error: ApiException) {
            if (error.status != 401) throw error
            app.api.clearSession(); login(); return
        }
        app.me = me
        // A password given at sign-in unlocks the vault. Failures are ignored so the account still
        // opens.
        if (password != null) runCatching { app.vault.unlock(password) }
        // A missing chat key does not stop bootstrap; it is reported once the main screen starts.
        val keyProblem = runCatching { app.identity() }.exceptionOrNull()
        // The vault syncs only when it was just unlocked and the key loaded.
        if (password != null && keyProblem == null) runCatching { app.vault.sync() }
        // Pushes now belong to this account. Registration runs as a worker tagged with the
        // account.
        app.messageNotices.account = me.s("id")
        app.messageNotices.enqueue(MessagePushWorker::class.java, me.s("id"), "mode" to "register")
        if (!permissions.ensure(me.s("id"), ResumeAfterPermissions(this))) resumeAfterPermissions()
        // A cancellation is not shown as a key problem.
        if (keyProblem != null && keyProblem !is CancellationException) notice(keyProblem.message ?: "Ключ чатов недоступен")
    }

    /** Opens the main screen once the permissions gate is passed, or what an intent asked for. */
    fun resumeAfterPermissions() {
        val uid = app.me?.s("id") ?: return login()
        // The previous poll is cancelled so only one runs for the signed-in user.
        incomingJob?.cancel()
        incomingJob = scope.launch { watchIncoming(uid) }
        val wanted = pageKey
        // An intent meant for another account is dropped.
        val asked = opened?.takeIf { it.getStringExtra("account") == uid }
        opened = null
        opening = true
        pendingNotice = null
        launch {
            loadRail()
            // The order matters: a pending invite comes first, then a notification's intent, then
            // a requested call or recordings page, and friends otherwise. show_call falls back to
            // friends when no call runs.
            when {
                app.pendingInvite != null -> InvitationPasteTask(this)()
                asked != null -> openFrom(asked)
                wanted == "show_call" && app.call != null -> callScreen()
                wanted == "show_recordings" -> recordings()
                else -> friends()
            }
            // After the first page, a held-back notice or the call's leftover notice is shown
            // once, and the call notice is cleared.
            opening = false
            (pendingNotice ?: app.callNotice.takeIf { it.isNotEmpty() })?.let { notice(it); app.callNotice = "" }
            pendingNotice = null
        }.invokeOnCompletion { opening = false }
    }

    /* Rail, friends and people */

    private suspend fun loadRail() {
        val servers = app.api.request("/api/servers").asJsonArray.map { it.asJsonObject }
        // Replaced in full, so the rail and openFrom's channel lookup see the current servers.
        railServers.clear(); railServers.addAll(servers)
        renderRail()
    }

    internal fun renderRail() {
        if (shellRoot?.parent == null) shell()
        rail.removeAllViews()
        rail.addView(ui.icon("Друзья", R.drawable.ic_native_members, 44, ui.rose) { launch { friends() } })
        railServers.forEach { server ->
            rail.addView(ui.avatar(server.s("name"), 44).apply {
                contentDescription = server.s("name")
                // The chosen server is stored before ServerAction runs.
                setOnClickListener { app.serverId = server.s("id"); launch { ServerAction(this@NativeActivity)() } }
            }, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)).apply { topMargin = ui.dp(8) })
        }
        rail.addView(ui.icon("Создать сервер", R.drawable.ic_native_plus, 44) { ask("Новый сервер", "Название") { createServerStep(it) } })
        rail.addView(ui.icon("Вступить по ссылке", R.drawable.ic_native_arrow_right, 44) {
            ask("Приглашение", "https://messenger.example/app?invite=…") { app.pendingInvite = it; InvitationPasteTask(this)() }
        })
        rail.addView(ui.avatar(app.me?.s("display_name") ?: "?", 44).apply {
            contentDescription = "Профиль"
            setOnClickListener { profile() }
        }, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)).apply { topMargin = ui.dp(8) })
    }

    suspend fun friends() {
        // Fetched before page, so a failed request leaves the current page in place.
        val data = app.api.request("/api/friends").asJsonObject
        page("Друзья", "friends")
        renderRail()
        val search = field("Найти по имени или логину")
        val results = ui.column().also { content.addView(it) }
        button("Найти") { launch { showSearchResults(search, results) } }
        // A request may nest the person under user or be the person itself. The incoming flag
        // chooses between accept and cancel.
        listOf("incoming" to "Входящие заявки", "outgoing" to "Исходящие заявки").forEach { (kind, heading) ->
            val items = data.getAsJsonArray(kind)?.map { it.asJsonObject }.orEmpty()
            if (items.isNotEmpty()) label(heading, 13f, content, muted)
            items.forEach { item ->
                val user = item.getAsJsonObject("user") ?: item
                val row = ui.item(user.s("display_name"), "@${user.s("username")}", user.s("display_name")) {}
                row.addView(ui.action(if (item.b("incoming")) "Принять" else "Отменить", item.b("incoming")) { launch { updateFriendRequest(item) } })
                content.addView(row)
            }
        }
        label("Друзья", 13f, content, muted)
        val friends = data.getAsJsonArray("friends")?.map { it.asJsonObject }.orEmpty()
        if (friends.isEmpty()) label("Пока никого. Найдите друзей по логину.", 13f, content, muted)
        friends.forEach { person ->
            val row = ui.item(person.s("display_name"), "@${person.s("username")}", person.s("display_name")) { chat("direct", person.s("id"), person.s("display_name")) }
            // A long press opens the person's action menu.
            row.setOnLongClickListener { personActions(person.s("id"), person.s("display_name")); true }
            content.addView(row)
        }
        button("Заблокированные") { launch { blockedPeople() } }
    }

    fun personActions(id: String, name: String) {
        val peer = obj("id" to id, "display_name" to name)
        // which is the item index, so 1 and 2 start an audio or a video call.
        AlertDialog.Builder(this).setTitle(name).setItems(arrayOf("Написать", "Аудиозвонок", "Видеозвонок", "Заблокировать", "Пожаловаться", "Заблокированные")) { _, which ->
            when (which) {
                0 -> chat("direct", id, name)
                1, 2 -> launch { startDirectCall(which == 2, peer) }
                3 -> launch { blockUser(id) }
                4 -> report(id, "")
                5 -> launch { blockedPeople() }
            }
        }.show()
    }

    internal fun report(uid: String, messageId: String) {
        val labels = arrayOf("Спам", "Оскорбления или травля", "Угрозы", "Незаконный контент", "Другое")
        val values = arrayOf("spam", "harassment", "threats", "illegal", "other")
        val form = ui.column(16)
        val evidence = field("Что произошло? (необязательно)", form)
        // The chosen label's index picks the value sent; index 0, spam, is preselected.
        var choice = 0
        AlertDialog.Builder(this).setTitle("Пожаловаться").setSingleChoiceItems(labels, 0) { _, which -> choice = which }.setView(form)
            .setPositiveButton("Отправить") { _, _ -> launch { reportPerson(this, uid, messageId, values, choice, evidence) } }
            .setNegativeButton("Отмена", null).show()
    }

    suspend fun blockedPeople() {
        val people = app.api.request("/api/safety/blocks").asJsonArray.map { it.asJsonObject }
        page("Заблокированные", "blocked")
        if (people.isEmpty()) label("Список пуст", 13f, content, muted)
        people.forEach { person ->
            val row = ui.item(person.s("display_name"), "@${person.s("username")}", person.s("display_name")) {}
            row.addView(ui.action("Разблокировать") { launch { UnblockPerson(this, person)() } })
            content.addView(row)
        }
    }

    /* Servers */

    suspend fun server() {
        // With no server selected, friends opens instead.
        val id = app.serverId ?: return friends()
        val server = app.api.request("/api/servers/$id").asJsonObject
        page(server.s("name"), "server")
        server.getAsJsonArray("channels")?.map { it.asJsonObject }?.forEach { channel ->
            val voice = channel.s("kind") == "voice"
            content.addView(ui.item(channel.s("name"), if (voice) "Голосовой канал" else "Текстовый канал", if (voice) "◖" else "#") {
                if (voice) joinChannel(server, channel) else chat("channel", channel.s("id"), channel.s("name"))
            })
        }
        button("Пригласить") { launch { shareServerInvite(id) } }
    }

    suspend fun consumeInvitation() {
        // Cleared before use, so a broken link is not tried again on the next resume.
        val link = Uri.parse(app.pendingInvite ?: return)
        app.pendingInvite = null
        // The code is a query parameter. The key and server sit in the fragment, which is prefixed
        // with a URL and ? so getQueryParameter can read it.
        val code = link.getQueryParameter("invite") ?: error("В ссылке нет кода приглашения")
        val secret = Uri.parse("https://local/?" + link.fragment.orEmpty())
        consumeInvitationStep(code, secret.getQueryParameter("key"), secret.getQueryParameter("server").orEmpty())
        loadRail()
    }

    /* Calls */

    private fun joinChannel(server: JsonObject, channel: JsonObject) {
        // Voice channels need the server's media key on this device; without it nothing starts.
        val key = app.mediaKey(server.s("id")) ?: return notice("Ключа этого сервера нет на устройстве. Откройте копию ключей в профиле или войдите по полной ссылке приглашения")
        startForegroundService(Intent(this, CallService::class.java).putExtra("kind", "channel").putExtra("target", channel.s("id"))
            .putExtra("key", key).putExtra("title", channel.s("name")))
        launch { showCallScreenAfterDelay() }
    }

    suspend fun connectDirect(call: JsonObject) {
        // The key pair made for this call is used once and then cleared. A missing pair means the
        // call is stale.
        val pair = directPair ?: error("Звонок устарел")
        val key = CryptoCore.directKey(pair, call.s("public_key"), call.s("id"))
        directPair = null
        // Video starts only for calls this device placed with video requested.
        startForegroundService(Intent(this, CallService::class.java).putExtra("kind", "direct").putExtra("target", call.s("id"))
            .putExtra("key", key).putExtra("title", call.getAsJsonObject("peer")?.s("display_name") ?: "Звонок")
            .putExtra("video", !call.b("incoming") && app.directVideoRequested))
        // Clearing ringingId ends the ringing page's loop.
        ringingId = null
        showCallScreenAfterDelay()
    }

    private suspend fun watchIncoming(uid: String) {
        // Stops when the activity's scope ends or another user signs in.
        while (scope.isActive && app.me?.s("id") == uid) {
            delay(3_000)
            // Polling is skipped while the activity is hidden, while a call runs, or while
            // something is already ringing.
            if (!app.messageNotices.foreground || app.call != null || ringingId != null) continue
            // A failed poll is ignored and retried 3 seconds later.
            val call = runCatching { app.api.request("/api/calls/poll", obj()).asJsonObject.get("call") }.getOrNull()
            if (call == null || !call.isJsonObject) continue
            val ringing = call.asJsonObject
            if (ringing.b("incoming") && ringing.s("state") == "ringing") {
                // Telecom is told before the page opens. observe reports each call id only once.
                app.directTelecom.observe(uid, ringing)
                showRinging(ringing)
            }
        }
    }

    fun showRinging(call: JsonObject) {
        val incoming = call.b("incoming")
        val name = call.getAsJsonObject("peer")?.s("display_name") ?: "Собеседник"
        // Set before the page, so watchIncoming stops polling for other calls.
        ringingId = call.s("id")
        page(if (incoming) "Входящий звонок" else "Звоним…", "ringing")
        label(name, 22f)
        if (incoming) {
            button("Принять", primary = true) { launch { AcceptRinging(this, call)() } }
            button("Отклонить") { launch { endRinging(call) } }
        } else button("Отменить") { launch { endRinging(call) } }
        pageLoop {
            // Loops while this call is the ringing one. Clearing or connecting changes ringingId
            // and ends the loop.
            while (ringingId == call.s("id")) {
                delay(2_000)
                val polled = app.api.request("/api/calls/poll", obj("call_id" to call.s("id"))).asJsonObject.get("call")
                val state = polled?.takeIf { it.isJsonObject }?.asJsonObject
                // A missing call counts as ended. Telecom gets the server's reason, or "ended"
                // when it gives none.
                if (state == null || state.s("state") == "ended") {
                    app.directTelecom.ended(call.s("id"), state?.s("reason").orEmpty().ifEmpty { "ended" })
                    clearRinging(); notice("Звонок завершён"); return@pageLoop
                }
                // An outgoing call the peer accepted connects here. Incoming calls connect through
                // AcceptRinging.
                if (!incoming && state.s("state") == "accepted") return@pageLoop connectDirect(state)
            }
        }
    }

    suspend fun clearRinging() {
        ringingId = null
        directPair = null
        friends()
    }

    suspend fun callScreen() {
        val call = app.call ?: return friends()
        page(call.title, "call")
        val state = label(call.status, 15f, content, ui.rose)
        val record = label("", 13f, content, muted)
        val votes = ui.column().also { content.addView(it) }
        val videos = ui.column().also { content.addView(it) }
        val row = ui.row().also { content.addView(it) }
        row.addView(ui.icon("Микрофон", R.drawable.ic_native_record, 48, ui.white, ui.card) { call.toggleMic() })
        row.addView(ui.icon("Камера", R.drawable.ic_native_eye, 48, ui.white, ui.card) { call.toggleCamera() })
        val speaker = ui.icon("Динамик", R.drawable.ic_native_speaker, 48, ui.white, ui.card) { call.toggleEarpiece() }.also { row.addView(it) }
        row.addView(ui.icon("Демонстрация экрана", R.drawable.ic_native_arrow_right, 48, ui.white, ui.card) { launch { chooseScreenQuality() } })
        button("Записать конференцию") { recordDialog(call) }
        button("Завершить", primary = true) { call.end("Звонок завершён") }
        var shown: Pair<Int, Boolean>? = null
        pageLoop {
            // === compares identity, so the loop ends as soon as the service holds another call or
            // none.
            while (app.call === call) {
                state.text = call.status
                record.text = call.recording.label
                speaker.visibility = if (call.kind == "direct" && call.canUseEarpiece) View.VISIBLE else View.GONE
                // Redrawn when the call changes or a recording request starts or stops needing my vote.
                if (shown != call.revision to call.recording.needsVote) {
                    shown = call.revision to call.recording.needsVote
                    votes.removeAllViews()
                    call.recording.state?.takeIf { call.recording.needsVote }?.let { recording ->
                        label("Участник просит записать конференцию", 13f, votes)
                        button("Разрешить запись", votes) { launch { call.recording.vote(recording.s("id"), true) } }
                        button("Отказать", votes) { launch { call.recording.vote(recording.s("id"), false) } }
                    }
                    // Each remote video opens full screen in the viewer.
                    videos.removeAllViews()
                    // Only remote video tracks get a button; audio publications are skipped.
                    call.room?.remoteParticipants?.values?.flatMap { it.trackPublications.values }?.forEach { publication ->
                        val track = publication.track as? VideoTrack ?: return@forEach
                        button(if (publication.source == Track.Source.SCREEN_SHARE) "Смотреть демонстрацию" else "Смотреть видео", videos) {
                            // Each viewer gets its own renderer, set up by the room and released
                            // when the viewer closes.
                            val renderer = SurfaceViewRenderer(this).also { call.room?.initVideoRenderer(it) }
                            track.addRenderer(renderer)
                            CallVideoViewer(this, call.title, renderer) { track.removeRenderer(renderer); renderer.release() }
                        }
                    }
                }
                // The page refreshes twice a second.
                delay(500)
            }
            // Once the call is gone, the page shows the call's own closing note if there is one.
            notice(app.callNotice.ifEmpty { "Звонок завершён" }); app.callNotice = ""
        }
    }

    private fun recordDialog(call: CallService) {
        var choice = 0
        val plus = call.plus
        // With plus, choice 0 means 1080p and 1 means 720p. On the base plan, 720p is the only
        // entry.
        val labels = if (plus) arrayOf("1080p", "720p") else arrayOf("720p")
        AlertDialog.Builder(this).setTitle("Запись конференции").setSingleChoiceItems(labels, 0) { _, which -> choice = which }
            .setMessage(if (plus) null else "В базовом тарифе запись до 30 минут в 720p")
            .setPositiveButton("Запросить согласие") { _, _ -> launch { startRecording(this, call, plus, choice) } }
            .setNegativeButton("Отмена", null).show()
    }

    /* Profile, keys, history, recordings */

    fun profile() {
        val me = app.me ?: return login()
        val uid = me.s("id")
        page("Профиль", "profile")
        // Captured so watchCloud can stop once another page opens.
        val version = pageVersion
        val name = field("Имя для друзей").apply { setText(me.s("display_name")) }
        button("Сохранить имя", primary = true) { launch { saveProfile(name) } }
        label("Ключ чатов", 13f, content, muted)
        button("Сохранить резервную копию ключа") { ask("Пароль копии", "Не менее 12 символов", true) { exportKey(it) } }
        button("Восстановить ключ из копии") {
            document(false, "application/json") { uri ->
                importText = String(FileBytesReader(this, uri).read())
                ask("Пароль копии", "Пароль резервной копии", true) { ImportKeyTask(this, it)() }
            }
        }
        button("Открыть копию ключей паролем") { ask("Пароль аккаунта", "Пароль", true) { unlockVault(it) } }
        button("Переподключить ключ") { launch { reconnectKey() } }
        button("Подключить устройство") { deviceLink.scan() }
        button("Получить ключи по QR-коду") { deviceLink.receive() }
        label("История на устройстве", 13f, content, muted)
        val history = CheckBox(this).apply {
            text = "Хранить сообщения и вложения на этом устройстве"
            setTextColor(ui.white)
            // Stored as "true" or removed; any other value reads as off.
            isChecked = app.store.get("history-mode:$uid") == "true"
            setOnCheckedChangeListener { _, on -> app.store.put("history-mode:$uid", if (on) "true" else null) }
        }
        content.addView(history)
        val cloudStatus = label("", 13f)
        val usage = label("", 12f, content, muted)
        pageLoop { watchCloud(version, cloudStatus, usage) }
        button("Сохранить архив истории") {
            ask("Пароль архива", "Не менее 12 символов", true) { password ->
                require(password.length >= 12) { "Пароль должен содержать минимум 12 символов" }
                document(true, "application/octet-stream", "JVRight-history.jvar") { HistoryArchive(app).export(it, password); notice("Архив сохранён") }
            }
        }
        button("Восстановить архив истории") {
            document(false, "*/*") { uri -> ask("Пароль архива", "Пароль", true) { HistoryArchive(app).restore(uri, it); notice("История восстановлена") } }
        }
        button("Записи конференций") { recordings() }
        button("Проверить обновления") { updater.check() }
        button("Лицензии") { launch { loadLicensesPage() } }
        button("Документы и помощь") { open("/documents") }
        button("Удалить аккаунт") { ask("Удаление аккаунта", "Пароль", true) { requestAccountDeletion(it) } }
        button("Выйти", primary = true) { launch { LogoutAction(this)() } }
    }

    fun recordings() {
        page("Записи конференций", "recordings")
        val info = label("", 13f, content, muted)
        val progress = android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        content.addView(progress, LinearLayout.LayoutParams(-1, -2))
        // Each row keeps its file, state label and gallery button for refreshRecordings to update.
        val rows = app.recordings.list().map { file ->
            val row = ui.column(8)
            label(file.name, 14f, row)
            val state = label("", 12f, row, muted)
            button("Сохранить в файл", row) { document(true, "video/mp4", file.name) { app.recordings.export(file, it) } }
            val gallery = button("Сохранить в галерею", row) { app.recordings.gallery.enqueue(file) }
            content.addView(row)
            Triple(file, state, gallery)
        }
        if (rows.isEmpty()) label("Записей пока нет", 13f, content, muted)
        pageLoop { refreshRecordings(rows, progress, this, info) }
    }

    private companion object {
        /**
         * Request codes for the QR scanner and the document picker. 21 and 22 are used directly
         * for the key backup and screen capture.
         */
        const val SCAN = 29
        const val DOCUMENT = 30
    }
}
