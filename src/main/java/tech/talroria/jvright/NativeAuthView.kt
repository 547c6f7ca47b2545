/*
 * Builds the sign-in and registration screen as one vertical layout and switches it between the
 * two modes. The constructor builds the whole view tree once, and `field` registers each input
 * with its error label and, for password inputs, its eye toggle. `setMode` shows or hides the
 * registration-only groups, rewrites the texts, masks passwords again and clears errors.
 * `validate` checks the inputs for the current mode and fills those error labels. `busy` disables
 * the inputs and relabels the submit button, and it blocks mode changes while it is true.
 */
package tech.talroria.jvright

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Native sign-in and registration screen. */
internal class NativeAuthView(
    context: Context,
    initialRegister: Boolean,
    private val modeChanged: (Boolean) -> Unit,
    private val submit: () -> Unit,
    qr: () -> Unit,
    verify: () -> Unit,
    recovery: () -> Unit,
    document: (String) -> Unit
) : LinearLayout(context) {

    internal val ui = NativeUi(context)

    /**
     * Palette used by the views below: ink for main text, dim for secondary text, rose for links
     * and accents, and canvas for the root background.
     */
    private val ink = Color.rgb(245, 242, 243)

    private val dim = Color.rgb(172, 171, 185)

    private val rose = Color.rgb(255, 121, 155)

    private val canvas = Color.rgb(27, 27, 34)

    /**
     * Column that holds every input. Its width is capped in onMeasure so it stays narrow on wide
     * screens while scrollContent centres it.
     */
    private val form = object : LinearLayout(context) {

        init {

            orientation = VERTICAL

        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

            // The offered width is clamped to the cap and forced to EXACTLY, so children measure
            // against one fixed width even when the parent only passed AT_MOST.
            val maxFormWidth = ui.dp(420)

            val limitedWidth = View.MeasureSpec.makeMeasureSpec(

                minOf(maxFormWidth, View.MeasureSpec.getSize(widthMeasureSpec)),

                View.MeasureSpec.EXACTLY

            )

            super.onMeasure(limitedWidth, heightMeasureSpec)

        }

    }

    /**
     * Maps each EditText made by `field` to the message view under it. Only fields built through
     * `field` have an entry, and both setMode and validate hide every entry.
     */
    private val errors = mutableMapOf<EditText, TextView>()

    /**
     * Pairs each password input with its eye button, so the click handler and setMode can update
     * the icon and its description together.
     */
    private val toggles = mutableListOf<Pair<EditText, ImageButton>>()

    private val tabs = ui.row()

    private val title = ui.text("", 28f, ink, true)

    private val subtitle = ui.text("", 14f, dim)

    private val usernameLabel = ui.text("", 13f, ink, true)

    private val usernameHint = ui.text("3–32 символа: латинские буквы, цифры и _", 12f, dim)

    /**
     * Holds displayName and email, which are shown only in registration mode.
     */
    private val registrationFields = ui.column()

    private val repeatFields = ui.column()

    private val passwordRules = ui.text("", 12f, dim)

    /**
     * Public and added to the form, but gets no children in this class; setMode only toggles its
     * visibility.
     */
    val legalFields: LinearLayout = ui.column()

    /**
     * Message for the whole form, separate from the per-field messages; setMode and validate both
     * reset it to empty.
     */
    val error = ui.text("", 13f, 0xFFFF8DA5.toInt())

    private val loginTab = link("Вход") { setMode(false) }

    private val registerTab = link("Регистрация") { setMode(true) }

    private val submitButton = ui.action("Войти", true) { submit() }

    private val switchLabel = ui.text("", 13f, dim)

    /**
     * Flips whatever mode is current, so the same button serves both directions.
     */
    private val switchButton = link("") { setMode(!register) }

    private val qrButton = link("Войти по QR-коду", qr)

    private val recoveryButton = link("Не получается войти?", recovery)

    /**
     * Changed only by setMode, which refuses to run while busy.
     */
    var register = initialRegister

        private set

    var busy = false

        set(value) {

            field = value

            applyBusy(value, form)

            submitButton.text = if (value) {

                if (register) "Отправляем письмо…" else "Входим…"

            } else {

                if (register) "Создать аккаунт" else "Войти"

            }

        }

    /**
     * Assigned in init through `field` before setMode runs, because setMode reads each of these.
     */
    val username: EditText

    val displayName: EditText

    val email: EditText

    val password: EditText

    val repeat: EditText

    init {

        orientation = VERTICAL

        setBackgroundColor(canvas)

        // Chooses a two-pane layout above 760 dp: 800 gives the brand panel on the left at weight
        // 0.48 and the form at 0.52; exactly 760 stacks the brand above the form.
        val wide = resources.configuration.screenWidthDp > 760

        val page = ui.row().apply { gravity = android.view.Gravity.TOP }

        addView(page, LayoutParams(-1, -1))

        val brand = ui.column(24).apply { setBackgroundColor(0xFF15151C.toInt()) }

        val brandRow = ui.row()

        val logo = ImageView(context).apply {

            setImageResource(R.mipmap.ic_launcher)

            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        }

        brandRow.addView(logo, LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)))

        brandRow.addView(ui.text("JVRight", 23f, ink, true).apply { setPadding(ui.dp(12), 0, 0, 0) })

        brandRow.addView(ui.text(" /", 23f, rose, true))

        brand.addView(brandRow)

        if (wide) {

            val hero = ui.column().apply { gravity = Gravity.CENTER_VERTICAL }

            // Height 0 with weight 1 lets the hero block take the brand column's free height,
            // where it is centred vertically.
            brand.addView(hero, LayoutParams(-1, 0, 1f))

            hero.addView(ui.text("ВАША КОМПАНИЯ — НА СВЯЗИ.", 11f, 0xFFC9A1AF.toInt()))

            hero.addView(ui.text("Играй. Общайся.", 34f, ink, true).apply {
                    setPadding(0, ui.dp(22), 0, 0)

                })

            hero.addView(ui.text("Делись моментами.", 34f, rose, true))

            hero.addView(ui.text(

                "Звонки, общие экраны и чаты.\nДля вас и вашей компании.", 16f, dim

            ).apply { setPadding(0, ui.dp(22), 0, ui.dp(28)) })

            hero.addView(ui.text("Вечерний созвон", 14f, ink, true))

            val avatars = ui.row().apply { setPadding(0, ui.dp(16), 0, 0) }

            listOf("Никита", "Алекс", "Маша").forEach { name ->

                avatars.addView(ui.column(8).apply {

                    gravity = Gravity.CENTER_HORIZONTAL

                    addView(ui.avatar(name, 48))

                    addView(ui.text(name, 12f, dim).apply { setPadding(0, ui.dp(8), 0, 0) })

                })

            }

            // The avatar row is decorative, so it and its children are hidden from accessibility
            // services.
            avatars.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

            hero.addView(avatars)

            brand.addView(link("Лицензии · Документы") { document("/documents") })

            page.addView(brand, LayoutParams(0, -1, 0.48f))

        }

        val content = ui.column()

        page.addView(content, LayoutParams(0, -1, if (wide) 0.52f else 1f))

        // In the narrow layout the same brand view, without the hero, sits above the scroll area;
        // the wide branch did not add it, so it has one parent.
        if (!wide) content.addView(brand, LayoutParams(-1, -2))

        val scroll = ScrollView(context).apply {

            // Lets scrollContent stretch to the viewport height when the form is shorter than the
            // screen.
            isFillViewport = true

            clipToPadding = false

        }

        // Height 0 with weight 1 gives the scroll view whatever height the brand leaves.
        content.addView(scroll, LayoutParams(-1, 0, 1f))

        val scrollContent = ui.column(24).apply { gravity = Gravity.CENTER_HORIZONTAL }

        scroll.addView(scrollContent, FrameLayout.LayoutParams(-1, -2))

        scrollContent.addView(form, LayoutParams(-1, -2))

        tabs.setPadding(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(5))

        tabs.background = ui.shape(0xFF141419.toInt(), 10, 0xFF2D2D36.toInt())

        tabs.addView(loginTab, LinearLayout.LayoutParams(0, ui.dp(48), 1f))

        tabs.addView(registerTab, LinearLayout.LayoutParams(0, ui.dp(48), 1f))

        form.addView(tabs, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(28) })

        form.addView(title)

        form.addView(subtitle, LinearLayout.LayoutParams(-1, -2).apply {

            topMargin = ui.dp(10)

            bottomMargin = ui.dp(8)

        })

        // Passes usernameLabel in so setMode can rename it. The 254-character filter bounds login
        // input, while registration is checked separately against 3 to 32 characters in validate.
        username = field(form, "", "Как вас найти?", "auth-username", label = usernameLabel).apply {

            setAutofillHints(android.view.View.AUTOFILL_HINT_USERNAME)

            filters = arrayOf(InputFilter.LengthFilter(254))

        }

        form.addView(usernameHint)

        form.addView(registrationFields)

        displayName = field(registrationFields, "Имя для друзей", "Как вас называть?", "auth-name").apply {

            filters = arrayOf(InputFilter.LengthFilter(48))

        }

        // Replaces the inputType that `field` set, so the keyboard offers an email layout.
        email = field(registrationFields, "Электронная почта", "you@example.com", "auth-email").apply {

            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

            setAutofillHints(android.view.View.AUTOFILL_HINT_EMAIL_ADDRESS)

            filters = arrayOf(InputFilter.LengthFilter(254))

        }

        password = field(
            form,
            "Пароль",
            "Введите пароль",
            "auth-password",
            secret = true
        )

        form.addView(passwordRules, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })

        form.addView(repeatFields)

        repeat = field(
            repeatFields,
            "Повторите пароль",
            "Ещё раз, чтобы не ошибиться",
            "auth-repeat",
            secret = true
        )

        form.addView(legalFields, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(16) })

        // Live region, so accessibility services announce a new form error without a focus move.
        error.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        form.addView(error, LinearLayout.LayoutParams(-1, -2).apply {

            topMargin = ui.dp(12)

            bottomMargin = ui.dp(10)

        })

        submitButton.background = ui.touch(0xFFDE2C57.toInt(), 8)

        submitButton.tag = "auth-submit"

        submitButton.gravity = Gravity.START or Gravity.CENTER_VERTICAL

        submitButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_native_arrow_right, 0)

        form.addView(submitButton, LinearLayout.LayoutParams(-1, ui.dp(48)))

        form.addView(qrButton, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })

        ui.divider(form)

        switchLabel.gravity = Gravity.CENTER

        form.addView(switchLabel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })

        form.addView(switchButton, LinearLayout.LayoutParams(-1, -2))

        form.addView(recoveryButton, LinearLayout.LayoutParams(-1, -2))

        form.addView(

            link("Подтвердить почту по ссылке из письма", verify),

            LinearLayout.LayoutParams(-1, -2)

        )

        form.addView(

            link("Документы и помощь") { document("/documents") },

            LinearLayout.LayoutParams(-1, -2)

        )

        scrollContent.addView(ui.text(

            "JVRight · Здесь начинается ваш разговор.", 11f, dim

        ).apply {

            gravity = Gravity.CENTER

            setPadding(0, ui.dp(28), 0, ui.dp(8))

        })

        // One watcher serves both password inputs and refreshes the rule line on every edit to
        // either.
        val watcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = updatePasswordRules()

            override fun afterTextChanged(s: Editable) = Unit

        }

        password.addTextChangedListener(watcher)

        repeat.addTextChangedListener(watcher)

        // Done submits only in login mode; in registration mode setMode makes the key NEXT and
        // false lets default handling move focus. The busy check stops a second submit while one
        // is running.
        password.setOnEditorActionListener { _, actionId, _ ->

            if (!register && actionId == EditorInfo.IME_ACTION_DONE) {

                if (!busy) submit()

                true

            } else {

                false

            }

        }

        // Runs last because it touches every field built above; it also calls modeChanged once
        // during construction.
        setMode(initialRegister)

    }

    /**
     * Secondary action styled as a rose link with a minimum height of 48 for touch targets.
     */
    private fun link(title: String, action: () -> Unit) =

        ui.action(title, false, action).apply {

            background = ui.touch()

            setTextColor(rose)

            minHeight = ui.dp(48)

        }

    /**
     * Adds, in order, a label, a row with the input, an eye toggle for secret fields and a hidden
     * message view to parent, then registers the message in errors.
     */
    private fun field(

        parent: LinearLayout,

        title: String,

        placeholder: String,

        key: String,

        secret: Boolean = false,

        label: TextView = ui.text(title, 13f, ink, true)

    ): EditText {

        parent.addView(label, LinearLayout.LayoutParams(-1, -2).apply {

            topMargin = ui.dp(18)

            bottomMargin = ui.dp(8)

        })

        val row = ui.row().apply { background = ui.shape(0xFF121217.toInt(), 7, 0xFF34323E.toInt()) }

        val edit = EditText(context).apply {

            // A generated id lets the label point at this input through labelFor.
            id = View.generateViewId()

            tag = key

            hint = placeholder

            isSingleLine = true

            textSize = 15f

            setTextColor(ink)

            setHintTextColor(0xFF73717F.toInt())

            background = null

            setPadding(ui.dp(14), ui.dp(12), ui.dp(10), ui.dp(12))

            // Secret fields get the password variation; others turn off suggestions. Both are
            // combined with the text class.
            inputType = (if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) or

                InputType.TYPE_CLASS_TEXT

            imeOptions = EditorInfo.IME_ACTION_NEXT

            if (secret) {

                filters = arrayOf(InputFilter.LengthFilter(128))

                // Keeps password text out of the view's saved instance state.
                isSaveEnabled = false

                transformationMethod = PasswordTransformationMethod.getInstance()

                setAutofillHints(android.view.View.AUTOFILL_HINT_PASSWORD)

            }

        }

        label.labelFor = edit.id

        row.addView(edit, LinearLayout.LayoutParams(0, -2, 1f))

        if (secret) {

            row.addView(ui.icon("Показать пароль", R.drawable.ic_native_eye, 48, dim) {

                // A non-null transformation means the text is masked now, so this click reveals
                // it.
                val show = edit.transformationMethod != null

                val start = edit.selectionStart

                val end = edit.selectionEnd

                edit.transformationMethod = if (show) null else PasswordTransformationMethod.getInstance()

                // Changing the transformation moves the cursor, so the old selection is restored;
                // negative positions mean there is none.
                if (start >= 0 && end >= 0) edit.setSelection(start, end)

                // The lambda cannot reference its own button, so it finds it through toggles,
                // which the `also` block below fills.
                toggles.firstOrNull { it.first == edit }?.second?.apply {

                    contentDescription = if (show) "Скрыть пароль" else "Показать пароль"

                    setImageResource(if (show) R.drawable.ic_native_eye_off else R.drawable.ic_native_eye)

                }

            }.also { button ->

                toggles += edit to button

            })

        }

        parent.addView(row, LinearLayout.LayoutParams(-1, -2))

        val message = ui.text("", 12f, 0xFFFF8DA5.toInt()).apply {

            visibility = View.GONE

            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        }

        parent.addView(message, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(5) })

        errors[edit] = message

        return edit

    }

    /**
     * Returns at once while busy, so the mode cannot change during a submission. Each call sends
     * the new mode to modeChanged before updating the views.
     */
    fun setMode(value: Boolean) {

        if (busy) return

        register = value

        modeChanged(value)

        listOf(registrationFields, repeatFields, passwordRules, usernameHint, legalFields).forEach { view ->

            view.visibility = if (value) View.VISIBLE else View.GONE

        }

        // Marks the tab for the active mode as selected with a filled background and ink text, and
        // the other tab with a transparent background and dim text.
        listOf(loginTab to !value, registerTab to value).forEach { pair ->

            pair.first.isSelected = pair.second

            pair.first.background = ui.touch(if (pair.second) 0xFF34303B.toInt() else Color.TRANSPARENT, 6)

            pair.first.setTextColor(if (pair.second) ink else dim)

        }

        title.text = if (value) "Начнём знакомство" else "С возвращением!"

        subtitle.text = if (value) {

            "Подтвердите почту и пригласите друзей в своё пространство."

        } else {

            "Войдите, чтобы продолжить разговор."

        }

        usernameLabel.text = if (value) "Логин" else "Логин или email"

        username.hint = if (value) "Например, nikita_2005" else "Как вас найти?"

        password.hint = if (value) "Не менее 10 символов" else "Введите пароль"

        // With DONE in login mode the listener in init can submit from the keyboard.
        password.imeOptions = if (value) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE

        updatePasswordRules()

        switchLabel.text = if (value) "Уже есть аккаунт?" else "Ещё нет аккаунта?"

        switchButton.text = if (value) "Войти" else "Зарегистрироваться"

        qrButton.visibility = if (value) View.GONE else View.VISIBLE

        recoveryButton.visibility = if (value) View.GONE else View.VISIBLE

        // Every switch masks both passwords again and resets their eye buttons.
        toggles.forEach { (edit, button) ->

            edit.transformationMethod = PasswordTransformationMethod.getInstance()

            button.contentDescription = "Показать пароль"

            button.setImageResource(R.drawable.ic_native_eye)

        }

        errors.values.forEach {

            it.text = ""

            it.visibility = View.GONE

        }

        error.text = ""

        // busy is already false here because of the early return, so this assignment mainly
        // refreshes the submit label for the new mode.
        busy = false

    }

    /**
     * Example: password "abcdefghij" with the same repeat shows two ticks; an empty repeat always
     * shows a circle, even when password is also empty.
     */
    private fun updatePasswordRules() {

        val ten = password.length() >= 10

        val match = repeat.length() > 0 && repeat.text.toString() == password.text.toString()

        passwordRules.text = "${if (ten) "✓" else "○"} От 10 символов    ${if (match) "✓" else "○"} Пароли совпадают"

    }

    /**
     * Walks the whole subtree and toggles only Buttons, ImageButtons and EditTexts; other views
     * keep their state.
     */
    private fun applyBusy(busy: Boolean, view: View) {

        if (view is Button || view is ImageButton || view is EditText) view.isEnabled = !busy

        if (view is ViewGroup) {

            for (index in 0 until view.childCount) applyBusy(busy, view.getChildAt(index))

        }

    }

    /**
     * Shows an error under every invalid field and focuses the first one.
     * Returns true when the form is valid.
     */
    fun validate(): Boolean {

        // Hides results from the previous run before checking again.
        errors.values.forEach {

            it.text = ""

            it.visibility = View.GONE

        }

        error.text = ""

        var first: EditText? = null

        // Records only the first failing field in check order: username, password, displayName,
        // email, repeat. If email and password both fail, focus goes to password even though email
        // sits above it.
        fun check(value: EditText, ok: Boolean, text: String) {

            if (!ok) {

                errors[value]?.apply {

                    this.text = text

                    visibility = View.VISIBLE

                }

                if (first == null) first = value

            }

        }

        // Trimmed before checking. In registration "ab" fails and "nikita_2005" passes; in login
        // any non-blank text passes.
        val name = username.text.toString().trim()

        check(
            username,

            if (register) Regex("[a-zA-Z0-9_]{3,32}").matches(name) else name.isNotEmpty(),

            if (register) {

                "От 3 до 32 латинских букв, цифр или знаков _."

            } else {

                "Введите логин или email."

            }

        )

        // Password length is not trimmed: login accepts 1 to 128 characters, registration 10 to
        // 128.
        val minimum = if (register) 10 else 1

        check(

            password,

            password.length() in minimum..128,

            if (register) "Нужно не менее 10 символов." else "Введите пароль."

        )

        if (register) {

            val nameLength = displayName.text.toString().trim().length

            // Trimmed, so a name of only spaces has length 0 and fails.
            check(displayName, nameLength in 1..48, "Введите имя от 1 до 48 символов.")

            check(

                email,

                Patterns.EMAIL_ADDRESS.matcher(email.text.toString().trim()).matches(),

                "Введите email, например name@example.com."

            )

            // An empty repeat fails even when password is also empty.
            check(

                repeat,

                repeat.length() > 0 && password.text.toString() == repeat.text.toString(),

                "Пароли должны совпадать."

            )

        }

        // Focus moves only when something failed; otherwise the current focus stays.
        first?.requestFocus()

        return first == null

    }

}
