package tech.talroria.jvright

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tech.talroria.jvright.stub.StubServer

/** Drives NativeActivity against the server replacement, as a person would. */
object AppHarness {
    val server: StubServer get() = StubServer.shared()
    private var serial = 0

    /** A fresh account on the server replacement: (id, username, password). */
    fun account(name: String = "user"): Triple<String, String, String> {
        val username = "${name}_${System.nanoTime() % 1_000_000_000}_${serial++}"
        val password = "password-$username"
        return Triple(server.createAccount(username, password, name.replaceFirstChar { it.uppercase() }).id, username, password)
    }

    /** WorkManager keeps its instance in statics, which would outlive an earlier test's application. */
    fun freshWorkManager() {
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
    }

    fun grantAll() {
        freshWorkManager()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.USE_FULL_SCREEN_INTENT)
    }

    fun open(): NativeActivity = Robolectric.buildActivity(NativeActivity::class.java).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    fun waitFor(what: String, timeout: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeout
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting for $what; the screen shows: ${texts(current!!.window.decorView)}")
    }

    var current: NativeActivity? = null

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf(view.hint?.toString().orEmpty())
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun NativeActivity.shows(text: String) = texts(window.decorView).any { it.contains(text) }

    fun NativeActivity.waitText(text: String, timeout: Long = 15_000) { current = this; waitFor("\"$text\"", timeout) { shows(text) } }

    /** The visible view whose text (or hint, for a field) is exactly the given one. */
    fun <T : View> NativeActivity.view(text: String): T {
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is EditText && view.hint?.toString() == text -> view
            view !is EditText && view is TextView && view.text?.toString() == text -> view
            view.contentDescription?.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        @Suppress("UNCHECKED_CAST")
        return (find(window.decorView) ?: error("No view \"$text\" in ${texts(window.decorView)}")) as T
    }

    fun NativeActivity.click(text: String) { view<View>(text).performClick(); idle() }

    fun NativeActivity.type(hint: String, value: String) { view<EditText>(hint).setText(value) }

    /** Opens the app and signs in through the form. */
    fun signIn(username: String, password: String): NativeActivity {
        grantAll()
        val activity = open()
        current = activity
        val root = activity.window.decorView
        root.findViewWithTag<EditText>("auth-username").setText(username)
        root.findViewWithTag<EditText>("auth-password").setText(password)
        root.findViewWithTag<View>("auth-submit").performClick()
        activity.waitText("Друзья")
        return activity
    }

    /** A second person using the API directly, as their own device would. */
    class Peer(val id: String) {
        private val token = server.signIn(id)
        private val client = OkHttpClient()
        fun request(path: String, body: JsonObject? = null): JsonElement {
            val builder = Request.Builder().url("https://app.example$path").header("Cookie", "jvright_session=$token")
            if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                check(response.isSuccessful) { "${response.code} $text" }
                return JsonParser.parseString(text)
            }
        }
    }
}
