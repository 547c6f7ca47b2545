/*
 * Shows a renderer view full screen in a black dialog, with a title row and a collapse button
 * above it and the system bars hidden. The constructor builds the layout, then shows the dialog
 * and sets up its window. The collapse button, the back press and any other dismissal of the
 * dialog all lead to closeOnce. Because of that, onClosed runs at most once for each viewer.
 */
package tech.talroria.jvright

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentDialog
import androidx.activity.addCallback

class CallVideoViewer(
    activity: Activity,
    title: String,
    renderer: View,
    private val onClosed: () -> Unit,
) {
    private val dialog = ComponentDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    /**
     * Starts false and is set by closeOnce, so later dismiss paths do not call onClosed again.
     */
    private var closed = false

    init {
        val ui = NativeUi(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.BLACK)
            // Pads the root by the system bar and display cutout insets, so the title row and
            // video stay visible while the window draws behind the bars; the insets are returned
            // unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val bars = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                    )
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    // Below API 30 the typed insets API is not available, so the deprecated
                    // per-side system window insets are used.
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom,
                    )
                }
                insets
            }
        }
        val top = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(
            ui.text(title, 14f).apply {
                setPadding(ui.dp(16), ui.dp(8), ui.dp(8), ui.dp(8))
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        top.addView(
            ui.icon(
                "Свернуть демонстрацию",
                R.drawable.ic_native_collapse,
                48,
            ) {
                dismiss()
            }
        )
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(top, LinearLayout.LayoutParams(-1, -2))
        // The frame takes the remaining height (zero height with weight 1), and the renderer is
        // centered in it at its own size.
        root.addView(
            FrameLayout(activity).apply {
                addView(renderer, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ))
            },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        // Window features must be requested before setContentView, so this call has to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        // This listener catches dismissals that do not go through dismiss(), and the closed flag
        // stops the double call when both paths fire.
        dialog.setOnDismissListener { closeOnce() }
        dialog.setCanceledOnTouchOutside(false)
        dialog.onBackPressedDispatcher.addCallback(dialog) { dismiss() }
        dialog.show()
        // The MATCH_PARENT layout fills the screen, and FLAG_KEEP_SCREEN_ON keeps the display
        // awake while the viewer is open.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.black)
            setLayout(-1, -1)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Drawing edge to edge is what makes the root's inset padding necessary; hidden
                // bars come back for a moment on a swipe.
                setDecorFitsSystemWindows(false)
                insetsController?.apply {
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsets.Type.systemBars())
                }
            } else {
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            // Makes the root's inset listener run again, so the padding matches the new bar state.
            decorView.requestApplyInsets()
        }
    }

    private fun closeOnce() {
        if (closed) return
        closed = true
        onClosed()
    }

    fun dismiss() {
        dialog.dismiss()
        closeOnce()
    }
}
