// The start for this host: starts the server replacement and opens NativeActivity in Robolectric
// (the app's host here), prints the texts the screen shows and saves a PNG of it, before and after
// signing in with an account it makes on the replacement.
package tech.talroria.jvright.stub

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tech.talroria.jvright.NativeActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        val server = StubServer.shared()
        val user = System.getProperty("start.user", "demo")
        val password = System.getProperty("start.password", "demo-password-1")
        if (server.accounts.values.none { it.username == user }) server.createAccount(user, password, "Демо")
        // The person allows what the app asks for when it opens after signing in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(NativeActivity::class.java).setup().get()
        show(activity, "sign-in")
        val root = activity.window.decorView
        root.findViewWithTag<EditText>("auth-username").setText(user)
        root.findViewWithTag<EditText>("auth-password").setText(password)
        root.findViewWithTag<View>("auth-submit").performClick()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline && texts(root).none { it == "Друзья" }) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        show(activity, "main")
    }

    private fun show(activity: NativeActivity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("== $name screen ==")
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
