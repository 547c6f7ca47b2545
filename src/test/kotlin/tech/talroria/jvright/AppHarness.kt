/*
 * Gives the Robolectric tests a person's way of driving NativeActivity, with accounts made on the
 * shared StubServer. The activity is built by Robolectric, and helpers find visible views by their
 * text, hint, description or tag, press them and idle the main looper so the app's handlers run.
 * The waiting helpers idle repeatedly until a condition holds, and the timed ones also advance the
 * fake clock. On timeout they fail with the visible texts of the activity last stored in current.
 * Peer and http reach the same server over OkHttp with a session cookie, as another device would,
 * and use CryptoCore to seal and open chat payloads. grantAll should run before an activity opens,
 * so that WorkManager and the permissions belong to this test's application.
 */
package tech.talroria.jvright

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import tech.talroria.jvright.stub.StubServer

// Drives NativeActivity against the server replacement, as a person would.

val server: StubServer get() = StubServer.shared()
/**
 * The test's application cast to NativeApp; it is read on each use rather than kept, since
 * Robolectric gives each test its own application.
 */
val app get() = RuntimeEnvironment.getApplication() as NativeApp
/**
 * Added to every username, so two accounts made within the same nanosecond window still differ.
 */
private var serial = 0
private val client = OkHttpClient()

/** A fresh account on the server replacement: (id, username, password). */
fun account(name: String = "user"): Triple<String, String, String> {
    // For name "anna" this yields something like anna_123456789_0: the name, then
    // System.nanoTime() modulo a billion, then the serial.
    val username = "${name}_${System.nanoTime() % 1_000_000_000}_${serial++}"
    val password = "password-$username"
    // The display name is the given name with its first letter upper-cased, so "boris" is shown as
    // "Boris"; only the new account's id is taken from the server's reply.
    return Triple(server.createAccount(username, password, name.replaceFirstChar { it.uppercase() }).id, username, password)
}

/** WorkManager keeps its instance in statics, which would outlive an earlier test's application. */
fun freshWorkManager() {
    // Both static fields are set to null by reflection, with null as the receiver since they are
    // static, so the next lookup builds a WorkManager for the current application.
    listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
}

/**
 * Resets WorkManager, then grants every runtime permission the app asks for, so no system prompt
 * appears during a test.
 */
fun grantAll() {
    freshWorkManager()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.USE_FULL_SCREEN_INTENT)
}

/** Starts the activity (with the intent a link or a notification hands it). */
fun start(intent: Intent? = null): ActivityController<NativeActivity> = Robolectric.buildActivity(NativeActivity::class.java, intent).setup().also { current = it.get() }

/**
 * Starts the activity the same way as start, but returns the instance itself; current is set as a
 * side effect.
 */
fun open(intent: Intent? = null): NativeActivity = start(intent).get()

/**
 * Runs every task already due on the main looper without moving the fake clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the fake clock run, so the app's timers (polls, page loops, countdowns) fire. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until the condition holds, or fails after the timeout. */
fun waitFor(what: String, timeout: Long = 15_000, condition: () -> Boolean) {
    // The deadline is measured on the real wall clock, so a test waits at most the timeout in real
    // time, however far the fake clock is moved inside the condition.
    val deadline = System.currentTimeMillis() + timeout
    while (System.currentTimeMillis() < deadline) {
        idle()
        if (condition()) return
        // The short real sleep gives background threads, such as network calls to the server, time
        // to finish before the next check.
        Thread.sleep(25)
    }
    // The message lists every visible text of the last activity, or null when no activity has been
    // recorded.
    fail("Timed out waiting for $what; the screen shows: ${current?.let { texts(it.window.decorView) }}")
}

/** waitFor with the fake clock running a step at a time, for the app's timed polls. */
fun waitTimed(what: String, condition: () -> Boolean) = waitFor(what, 30_000) { advance(250); condition() }

/**
 * The activity whose screen a timeout reports; start, waitText and sees set it.
 */
var current: NativeActivity? = null

/**
 * Collects visible texts depth first. A hidden view hides its whole subtree, a field yields its
 * hint (an empty string when there is none) instead of its content, and blank texts are dropped.
 */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is EditText -> listOf(view.hint?.toString().orEmpty())
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first visible view of the type under this one (itself included) that passes the test. */
fun <T : View> View.find(type: Class<T>, test: (T) -> Boolean = { true }): T? = when {
    // A hidden view ends the search in its subtree, so a match inside it is never returned.
    visibility != View.VISIBLE -> null
    // The view itself is tested before its children, so a matching container wins over the
    // matching views inside it.
    type.isInstance(this) && test(type.cast(this)) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type, test) }
    else -> null
}

/**
 * Matches substrings of all visible texts, so "Boris" also matches a longer line that contains it.
 */
fun NativeActivity.shows(text: String) = texts(window.decorView).any { it.contains(text) }

/**
 * Records this activity as current so that a timeout reports this screen.
 */
fun NativeActivity.waitText(text: String, timeout: Long = 15_000) { current = this; waitFor("\"$text\"", timeout) { shows(text) } }

/** waitText while the page's own timers run; or until the text has gone. */
fun NativeActivity.sees(text: String, present: Boolean = true) { current = this; waitTimed("\"$text\" ${if (present) "shown" else "gone"}") { shows(text) == present } }

/** The visible view whose text (or hint, for a field, or description) is exactly the given one. */
@Suppress("UNCHECKED_CAST")
fun <T : View> NativeActivity.view(text: String): T = window.decorView.find(View::class.java) {
    (if (it is EditText) it.hint else (it as? TextView)?.text)?.toString() == text || it.contentDescription?.toString() == text
} as T? ?: error("No view \"$text\" in ${texts(window.decorView)}")

/**
 * Presses the labelled view itself, matched by exact text, hint or description, then idles; view
 * throws with the visible texts when nothing matches.
 */
fun NativeActivity.click(text: String) { view<View>(text).performClick(); idle() }

/**
 * Sets the field's content directly: no key events are sent and the looper is not idled.
 */
fun NativeActivity.type(hint: String, value: String) { view<EditText>(hint).setText(value) }

/** The row around a text: the nearest view up that takes taps (or long presses). */
fun NativeActivity.row(text: String, long: Boolean = false): View {
    // Starts at the view with that exact label and climbs through its parents until one has a
    // click listener, or is long-clickable when long is set.
    var row: View = view(text)
    while (!(if (long) row.isLongClickable else row.hasOnClickListeners())) row = row.parent as View
    return row
}

/**
 * Unlike click, this presses the tappable row around the label rather than the label itself.
 */
fun NativeActivity.tap(text: String) { row(text).performClick(); idle() }

/** Long-presses the row of the text and picks an action of its menu. */
fun NativeActivity.hold(text: String, action: Int) { row(text, long = true).performLongClick(); idle(); dialog().choose(action) }

/** The newest dialog; with a text, once a showing one shows it (with timed, while the fake clock runs). */
fun dialog(text: String? = null, timed: Boolean = false): AlertDialog {
    // Robolectric keeps the last AlertDialog created even after it is dismissed, which is why the
    // check below also requires isShowing.
    fun latest() = ShadowAlertDialog.getLatestAlertDialog()
    // True only when the newest dialog is showing and one of its visible texts contains the given
    // text.
    val shown = { latest()?.let { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text!!) } } == true }
    // Without a text nothing is awaited and the newest dialog is returned at once. With timed set,
    // the fake clock moves in 250 ms steps while waiting.
    if (text != null && timed) waitTimed("a dialog with \"$text\"", shown) else if (text != null) waitFor("a dialog with \"$text\"", condition = shown)
    return latest()
}

/**
 * Clicks one of the dialog's buttons, the positive one by default, then idles.
 */
fun AlertDialog.press(which: Int = AlertDialog.BUTTON_POSITIVE) { getButton(which).performClick(); idle() }

/**
 * Clicks the list item at that zero-based index through the dialog's shadow, as when a menu entry
 * is picked.
 */
fun AlertDialog.choose(item: Int) { shadowOf(this).clickOnItem(item); idle() }

/** Types the value into the dialog's field (the activity's ask()) and continues. */
fun AlertDialog.answer(value: String) { window!!.decorView.find(EditText::class.java)!!.setText(value); press() }

/** Answers the activity the app started last for a result (a picker, a system prompt) with the data. */
fun NativeActivity.result(data: Intent, code: Int? = null) {
    // Takes the next activity started for a result from the shadow's queue, so successive calls
    // answer successive requests in order.
    val asked = shadowOf(this).nextStartedActivityForResult
    // When a code is given, it must equal that request's code, which confirms that the app asked
    // for the expected kind of activity.
    code?.let { assertEquals(it, asked.requestCode) }
    // Always replies with RESULT_OK and the given data.
    shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, data); idle()
}

/** Answers the document picker with the file at the address (the host cannot open a file descriptor for writing, so the file is handed over as streams). */
fun NativeActivity.pick(file: File, uri: Uri = Uri.fromFile(file), code: Int? = null) {
    // Each open of the uri opens the file afresh, for reading and for writing alike.
    shadowOf(contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    shadowOf(contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
    result(Intent().setData(uri), code)
}

/**
 * Looks up a form view by its tag instead of by its text.
 */
fun NativeActivity.tagged(tag: String): EditText = window.decorView.findViewWithTag(tag)

/** Fills the sign-in form's fields given and sends the form (the registration form's too). */
fun NativeActivity.submit(login: String? = null, password: String? = null) {
    // A field passed as null keeps whatever it already holds; the submit view is clicked in every
    // case.
    login?.let { tagged("auth-username").setText(it) }
    password?.let { tagged("auth-password").setText(it) }
    window.decorView.findViewWithTag<View>("auth-submit").performClick(); idle()
}

/** Opens the app and signs in through the form. */
fun signIn(username: String, password: String): NativeActivity {
    grantAll()
    // Waits for "Друзья", the text the screen shows after signing in.
    return open().apply { submit(username, password); waitText("Друзья") }
}

/** A fresh account signed in on the app: its id and the activity. */
fun signedIn(name: String = "anna"): Pair<String, NativeActivity> = account(name).let { (id, username, password) -> id to signIn(username, password) }

/**
 * The shadow of the app's notification manager, used to look up posted notifications by tag and
 * id.
 */
fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))
/**
 * Title and text are read from the notification's extras as strings, and are null when absent.
 */
val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** Makes the two accounts friends: each asks the other. */
fun befriend(a: String, b: String) {
    // Each Peer signs in on construction, so these two requests use two separate sessions.
    Peer(a).request("/api/friends", obj("user_id" to b))
    Peer(b).request("/api/friends", obj("user_id" to a))
}

/** The encryption scope of two people's direct chat. */
fun direct(a: String, b: String) = listOf(a, b).sorted().joinToString(":", "direct:")

/** Bytes from the API (a path) or any address; with a session, as the device holding it. */
fun http(path: String, method: String = "GET", body: ByteArray? = null, session: String? = null): ByteArray {
    // A path starting with "/" goes to the app's API host, and anything else is used as a full
    // address; a null body sends no body, as GET needs.
    val request = Request.Builder().url(if (path.startsWith("/")) "https://app.example$path" else path).method(method, body?.toRequestBody())
    // The session is sent as the same cookie the app's own device uses.
    session?.let { request.header("Cookie", "jvright_session=$it") }
    client.newCall(request.build()).execute().use {
        // The body is read before the status is checked, so a failed call throws with the code and
        // the server's reply, for example "403 " followed by the error text.
        val bytes = it.body!!.bytes()
        check(it.isSuccessful) { "${it.code} ${String(bytes)}" }
        return bytes
    }
}

/** A second person using the API directly, as their own device would. */
class Peer(val id: String) {
    /**
     * Signs in when constructed, so each Peer holds its own session for that id.
     */
    private val token = server.signIn(id)
    fun raw(path: String, method: String = "GET", body: ByteArray? = null) = http(path, method, body, token)
    /**
     * A call without a body is a GET, and one with a body is a POST of that JSON; the reply is
     * parsed as JSON of any shape.
     */
    fun request(path: String, body: JsonObject? = null): JsonElement =
        JsonParser.parseString(String(raw(path, if (body == null) "GET" else "POST", body?.toString()?.toByteArray())))

    /** The chat key, as this person's first device makes and publishes it (publishKey()). */
    lateinit var identity: JsonObject
    /**
     * Makes the identity and publishes only its public and signing keys; send and read need this
     * first because identity is lateinit, and apply returns the Peer for chaining.
     */
    fun publishKey() = apply {
        identity = CryptoCore.createIdentity(id)
        request("/api/text-identity", obj("public_key" to identity.s("public_key"), "signing_key" to identity.s("signing_key")))
    }

    /** Sends the payload sealed for the chat's members (route: /api/direct/ID or /api/channels/ID). */
    fun send(route: String, scope: String, payload: JsonObject, vararg extra: Pair<String, Any?>): JsonObject {
        // Fetches the chat members' keys just before sealing, so the message is sealed for the
        // members the server lists now.
        val keys = request("$route/text-keys").asJsonObject.getAsJsonArray("members")
        // The extra pairs go into the request next to the sealed body; the callback passed to
        // encrypt does nothing.
        return request("$route/messages", obj("body" to CryptoCore.encrypt(identity, scope, payload, keys) { _, _ -> }, *extra)).asJsonObject
    }

    /** The chat's sealed messages with their opened payloads. */
    fun read(route: String, scope: String) = request("$route/messages").asJsonArray.map { it.asJsonObject }.filter { it.s("body").startsWith("jve1:") }
        .map { it to CryptoCore.decrypt(identity, scope, it.getAsJsonObject("author").s("id"), it.s("body")) { _, _ -> } }
}
