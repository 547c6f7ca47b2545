/*
 * Builds Android views in code for a dark-themed interface, sharing one colour palette and a dp
 * conversion tied to the context's display density. shape and touch make the rounded and ripple
 * backgrounds that icon buttons, action buttons and list items reuse. text, row and column are the
 * base builders that avatar, item and divider build on. Integer sizes, paddings and radii are
 * taken as dp and converted before reaching a view, while text sizes stay in sp. Caller lambdas
 * are attached directly as click listeners.
 */
package tech.talroria.jvright

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class NativeUi(val context: Context) {
    val canvas = Color.rgb(34, 33, 41)
    val rail = Color.rgb(20, 19, 26)
    val panel = Color.rgb(41, 35, 46)
    val card = Color.rgb(49, 39, 54)
    val line = Color.rgb(68, 51, 70)
    val accent = Color.rgb(225, 36, 88)
    val rose = Color.rgb(244, 155, 190)
    val muted = Color.rgb(188, 170, 192)
    val white = Color.rgb(246, 242, 247)

    /**
     * The product is truncated, not rounded, so at density 2.625 dp(1) gives 2 px; small values
     * can lose most of a pixel.
     */
    fun dp(value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Both the corner radius and the stroke width go through dp, so radius 10 at density 2 becomes
     * 20 px. A null border leaves no stroke; otherwise the stroke is 1 dp wide in that colour.
     */
    fun shape(color: Int, radius: Int = 10, border: Int? = null): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(radius).toFloat()
            setColor(color)
            border?.let { setStroke(dp(1), it) }
        }
    }

    /**
     * The default colour 0 is fully transparent, so the shape is invisible at rest and only the
     * ripple shows on press.
     */
    fun touch(color: Int = 0, radius: Int = 10): RippleDrawable {
        // Ripple in the rose tone at low alpha; the white shape only serves as the mask.
        return RippleDrawable(
            ColorStateList.valueOf(0x33F49BBE),
            shape(color, radius),
            shape(Color.WHITE, radius)
        )
    }

    /**
     * One padding value is applied to all four sides; the default 0 adds none.
     */
    fun column(padding: Int = 0): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
        }
    }

    /**
     * Horizontal is LinearLayout's default orientation, so only vertical centring needs setting.
     */
    fun row(): LinearLayout {
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    fun text(
        value: String,
        size: Float = 14f,
        color: Int = white,
        bold: Boolean = false
    ): TextView {
        return TextView(context).apply {
            text = value
            // The TextView textSize setter reads this value as sp, not dp.
            textSize = size
            setTextColor(color)
            typeface = Typeface.create(
                if (bold) "sans-serif-medium" else "sans-serif",
                Typeface.NORMAL
            )
            // Removing font padding and adding a fixed 2 dp between lines keeps text heights
            // predictable when rows are stacked.
            includeFontPadding = false
            setLineSpacing(dp(2).toFloat(), 1f)
        }
    }

    fun avatar(name: String, size: Int = 32): TextView {
        // The name is trimmed and its first character upper-cased, so " anna" shows "A"; a blank
        // name shows "?".
        return text(
            name.trim().firstOrNull()?.uppercase() ?: "?",
            size * 0.5f,
            rose,
            true
        ).apply {
            gravity = Gravity.CENTER
            // With the default size 32, the text is 16 sp and the corner radius is 32 / 3 = 10 dp
            // by integer division.
            background = shape(0xFF492D40.toInt(), size / 3)
            layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
            // Screen readers skip the initial letter.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    fun icon(
        label: String,
        resource: Int,
        size: Int = 40,
        color: Int = muted,
        fill: Int = 0x00000000,
        action: () -> Unit
    ): ImageButton {
        return ImageButton(context).apply {
            // The label serves both as the accessible description and as the long-press tooltip.
            contentDescription = label
            tooltipText = label
            setImageResource(resource)
            scaleType = ImageView.ScaleType.FIT_CENTER
            imageTintList = ColorStateList.valueOf(color)
            background = touch(fill)
            // This leaves a 22 dp area for the image; the default size 40 gives 9 dp of padding on
            // each side.
            val padding = (size - 22) / 2
            setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
            layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
            setOnClickListener { action() }
        }
    }

    fun action(label: String, primary: Boolean = false, fn: () -> Unit): Button {
        return Button(context).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(if (primary) white else rose)
            background = touch(
                if (primary) accent else card,
                9
            )
            // Clearing the state animator removes the Button's default press elevation and shadow.
            stateListAnimator = null
            // TextView and View keep separate minimums, so both are set for height, and both are
            // cleared for width so short labels shrink to fit.
            minHeight = dp(44)
            minimumHeight = dp(44)
            minWidth = 0
            minimumWidth = 0
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { fn() }
        }
    }

    fun item(
        title: String,
        subtitle: String? = null,
        symbol: String? = null,
        action: () -> Unit
    ): LinearLayout {
        return row().apply {
            background = touch()
            minimumHeight = dp(52)
            setPadding(dp(8), dp(6), dp(8), dp(6))
            // With a null symbol there is no leading view, and the text column starts at the row
            // padding.
            if (symbol != null) {
                // Known symbols map to icons or a "#" glyph; anything else becomes an initial avatar.
                addView(
                    when (symbol) {
                        "☰" -> ImageView(context).apply {
                            setImageResource(R.drawable.ic_native_members)
                            imageTintList = ColorStateList.valueOf(muted)
                            setPadding(dp(5), dp(5), dp(5), dp(5))
                        }
                        "◖" -> ImageView(context).apply {
                            setImageResource(R.drawable.ic_native_speaker)
                            imageTintList = ColorStateList.valueOf(muted)
                            setPadding(dp(5), dp(5), dp(5), dp(5))
                        }
                        "▶" -> ImageView(context).apply {
                            setImageResource(R.drawable.ic_native_record)
                            imageTintList = ColorStateList.valueOf(muted)
                            setPadding(dp(5), dp(5), dp(5), dp(5))
                        }
                        "#" -> text("#", 24f, muted).apply {
                            gravity = Gravity.CENTER
                        }
                        else -> avatar(symbol, 34)
                    },
                    LinearLayout.LayoutParams(dp(34), dp(34)).apply {
                        rightMargin = dp(10)
                    }
                )
            }
            addView(
                column().apply {
                    addView(text(title, 14f, white, true).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    })
                    subtitle?.let {
                        addView(text(it, 11f, muted).apply {
                            setPadding(0, dp(4), 0, 0)
                            maxLines = 2
                        })
                    }
                },
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            // Making the row focusable lets keyboard or D-pad navigation reach it.
            isFocusable = true
            setOnClickListener { action() }
        }
    }

    /**
     * Appends a 1 dp line in the line colour with 8 dp above and below; the parent must be a
     * LinearLayout to accept these layout params.
     */
    fun divider(parent: LinearLayout) {
        parent.addView(
            View(context).apply { setBackgroundColor(line) },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1)
            ).apply {
                topMargin = dp(8)
                bottomMargin = dp(8)
            }
        )
    }
}
