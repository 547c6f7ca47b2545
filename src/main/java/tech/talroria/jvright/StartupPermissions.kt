/*
 * Keeps a full-screen gate in front of the app until the policy reports no missing permissions for
 * the signed-in account, then runs the caller's continuation. ensure stores the account and
 * callback and evaluates state. refresh re-evaluates on resume, after a permission dialog and
 * after returning from settings, and drops everything if the current account changed. render shows
 * the first missing item, and its button calls advance, which either launches the runtime dialog
 * or opens the matching settings screen. completionVersion is bumped on every block, clear and
 * completion, so a completion posted by ensure is skipped if anything happened before it runs.
 */
package tech.talroria.jvright

import android.Manifest
import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.core.net.toUri

/**
 * showGate receives each newly built gate view. permissionSnapshot, when supplied, replaces every
 * live system check in state().
 */
@Suppress("TooManyFunctions")
internal class StartupPermissions(
    private val activity: ComponentActivity,
    private val showGate: (View) -> Unit,
    private val currentAccount: () -> String?,
    private val permissionSnapshot: (() -> StartupPermissionState)? = null,
) {
    /**
     * True while the last evaluation found something missing; only ensure, refresh and clear
     * change it.
     */
    var blocked = false
        private set
    private var account: String? = null
    private var ready: (() -> Unit)? = null
    /**
     * Android permission whose system dialog is pending; while set, advance ignores taps and the
     * gate's main button is rendered disabled.
     */
    private var requesting: String? = null
    /**
     * Message added to the next render; set when a launch throws, cleared by advance and clear.
     */
    private var error: String? = null
    private var completionVersion = 0
    private val prefs by lazy { activity.getSharedPreferences("startup-permissions", Context.MODE_PRIVATE) }
    private val manager by lazy { activity.getSystemService(NotificationManager::class.java) }
    /**
     * Registered in the initializer because AndroidX requires result launchers to be registered
     * before the activity is started. requesting is cleared before refresh so the re-rendered
     * button is enabled again.
     */
    private val request =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            requesting = null
            refresh()
        }
    /**
     * The returned result is ignored; refresh reads the real state from the system instead.
     */
    private val settings =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refresh()
        }

    /**
     * Returns true when the gate is shown. If nothing is missing and the gate was not already up,
     * onGranted is not called, so the caller must continue on a false return itself.
     */
    fun ensure(
        accountId: String,
        onGranted: () -> Unit,
    ): Boolean {
        // Another account is now current, so state is dropped and nothing is rendered.
        if (currentAccount() != accountId) {
            clear()
            return false
        }
        account = accountId
        ready = onGranted
        val missing = StartupPermissionPolicy.missing(state())
        val wasBlocked = blocked
        blocked = missing.isNotEmpty()
        if (missing.isNotEmpty()) {
            completionVersion++
            render(missing)
        } else if (wasBlocked) {
            // Posted so the callback runs after ensure returns. Example: version becomes 3 here,
            // and a clear() before the post runs makes it 4, so the callback is skipped.
            val version = ++completionVersion
            activity.window.decorView.post {
                if (version == completionVersion &&
                    account == accountId &&
                    currentAccount() == accountId &&
                    !blocked
                ) {
                    ready?.invoke()
                }
            }
        }
        return blocked
    }

    /**
     * Permissions can change while the activity is in the background, so every resume
     * re-evaluates.
     */
    fun onResume() = refresh()

    /**
     * Does not remove the gate view; the version bump cancels any completion ensure has posted.
     */
    fun clear() {
        account = null
        ready = null
        blocked = false
        error = null
        requesting = null
        completionVersion++
    }

    /**
     * Does nothing until ensure has stored an account. Unlike ensure, it calls ready synchronously
     * when the state goes from blocked to clear.
     */
    private fun refresh() {
        val accountId = account ?: return
        if (currentAccount() != accountId) {
            clear()
            return
        }
        val missing = StartupPermissionPolicy.missing(state())
        val wasBlocked = blocked
        blocked = missing.isNotEmpty()
        if (missing.isNotEmpty()) {
            completionVersion++
            render(missing)
        } else if (wasBlocked) {
            completionVersion++
            ready?.invoke()
        }
    }

    private fun granted(permission: String) =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // First app channel that exists but was switched off by the user.
    private fun disabledChannel(): String? =
        listOf("messages", "incoming_calls").firstOrNull { id ->
            val channel = manager.getNotificationChannel(id)
            // A channel that has not been created yet returns null and does not count as disabled.
            channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE
        }

    /**
     * Before API 31 Bluetooth connect and before API 34 full-screen intents count as granted.
     * Notifications below API 33 still need app-level notifications and both channels enabled.
     */
    private fun state(): StartupPermissionState {
        permissionSnapshot?.let { return it() }
        val pm = activity.packageManager
        val sdk = Build.VERSION.SDK_INT
        return StartupPermissionState(
            sdk = sdk,
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
            hasBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) ||
                pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE),
            notificationsReady =
                (sdk < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS)) &&
                    manager.areNotificationsEnabled() &&
                    disabledChannel() == null,
            microphoneGranted = granted(Manifest.permission.RECORD_AUDIO),
            cameraGranted = granted(Manifest.permission.CAMERA),
            bluetoothGranted = sdk < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT),
            fullScreenReady = sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent(),
        )
    }

    /**
     * Null means no runtime dialog can help: full-screen calls always, Bluetooth below API 31, and
     * notifications below API 33 or when already granted. In those cases, disabled app or channel
     * notifications go to settings.
     */
    private fun runtime(permission: StartupPermission): String? =
        when (permission) {
            StartupPermission.NOTIFICATIONS ->
                Manifest.permission.POST_NOTIFICATIONS.takeIf {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(it)
                }

            StartupPermission.MICROPHONE -> Manifest.permission.RECORD_AUDIO
            StartupPermission.CAMERA -> Manifest.permission.CAMERA
            StartupPermission.BLUETOOTH ->
                Manifest.permission.BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S }

            StartupPermission.FULL_SCREEN_CALLS -> null
        }

    // Already asked once and Android no longer offers a rationale: only settings can grant it.
    private fun permanent(permission: String) =
        prefs.getBoolean("asked:$permission", false) &&
            !activity.shouldShowRequestPermissionRationale(permission)

    /**
     * A null permission comes from the generic settings button and opens the app details page.
     */
    private fun openSettings(permission: StartupPermission? = null) {
        val intent =
            when {
                permission == StartupPermission.NOTIFICATIONS -> {
                    val channel = disabledChannel()
                    // The channel page is chosen only when app-level notifications are on;
                    // otherwise the app-level notification screen is opened.
                    if (manager.areNotificationsEnabled() && channel != null) {
                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, channel)
                    } else {
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    }
                }

                permission == StartupPermission.FULL_SCREEN_CALLS &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                    Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        "package:${activity.packageName}".toUri(),
                    )

                else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${activity.packageName}".toUri())
            }
        // launch throws when no activity handles the intent, for example a settings action the
        // device lacks; the fallback shows typed directions and re-renders.
        try {
            settings.launch(intent)
        } catch (_: Exception) {
            error =
                if (permission == StartupPermission.FULL_SCREEN_CALLS) {
                    "Откройте настройки Android → Специальный доступ → " +
                        "Полноэкранные уведомления → JVRight. Затем вернитесь сюда."
                } else {
                    "Откройте настройки Android → Приложения → JVRight → Разрешения. Затем вернитесь сюда."
                }
            refresh()
        }
    }

    /**
     * Handler for the gate's main button.
     */
    private fun advance(permission: StartupPermission) {
        val accountId = account ?: return
        if (currentAccount() != accountId || requesting != null) return
        // The button may belong to an outdated render; if this item is no longer first missing,
        // the gate is redrawn instead.
        if (StartupPermissionPolicy.missing(state()).firstOrNull() != permission) {
            refresh()
            return
        }
        error = null
        val androidPermission = runtime(permission)
        if (androidPermission != null && !permanent(androidPermission)) {
            // Recorded before launching so permanent() can later tell "never asked" from "denied
            // without rationale". Example: the first tap shows the dialog; after a permanent
            // denial the flag is true and no rationale is offered, so the next tap opens settings.
            prefs.edit { putBoolean("asked:$androidPermission", true) }
            requesting = androidPermission
            try {
                request.launch(androidPermission)
            } catch (_: Exception) {
                requesting = null
                error = "Разрешение можно включить в настройках Android."
                refresh()
            }
        } else {
            openSettings(permission)
        }
    }

    private fun title(permission: StartupPermission) =
        when (permission) {
            StartupPermission.NOTIFICATIONS -> "Уведомления"
            StartupPermission.MICROPHONE -> "Микрофон"
            StartupPermission.CAMERA -> "Камера"
            StartupPermission.BLUETOOTH -> "Bluetooth-устройства"
            StartupPermission.FULL_SCREEN_CALLS -> "Входящие звонки на экране блокировки"
        }

    private fun reason(permission: StartupPermission) =
        when (permission) {
            StartupPermission.NOTIFICATIONS ->
                "Чтобы видеть сообщения и входящие звонки, даже когда JVRight свёрнут."
            StartupPermission.MICROPHONE ->
                "Чтобы собеседник слышал вас в звонках и голосовых сообщениях."
            StartupPermission.CAMERA ->
                "Для видеозвонков и сканирования QR-кодов. Камера включается только по вашему действию."
            StartupPermission.BLUETOOTH ->
                "Чтобы использовать подключённую Bluetooth-гарнитуру во время звонков."
            StartupPermission.FULL_SCREEN_CALLS ->
                "Разрешите полноэкранные уведомления, чтобы видеть входящий звонок " +
                    "и ответить, когда телефон заблокирован. Этот доступ используется только для живого входящего " +
                    "вызова."
        }

    /**
     * Rebuilds the whole view on every call: all required items with their status, then details
     * and buttons for the first missing one.
     */
    private fun render(missing: List<StartupPermission>) {
        val permission = missing.firstOrNull() ?: return
        val density = activity.resources.displayMetrics.density
        val root =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(density, 24), dp(density, 40), dp(density, 24), dp(density, 28))
                setBackgroundColor(0xFF17171B.toInt())
            }
        // Each call appends one styled line to root in call order.
        fun text(value: String, size: Float = 16f, bold: Boolean = false) {
            TextView(activity).apply {
                text = value
                textSize = size
                setTextColor(0xFFF2E7ED.toInt())
                if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(0, 0, 0, dp(density, 18))
                root.addView(this)
            }
        }
        text("Разрешения для JVRight", 26f, true)
        text(
            "Вы вошли в аккаунт. Перед открытием приложения последовательно разрешите " +
                "необходимые функции.",
        )
        StartupPermissionPolicy.required(state()).forEachIndexed { index, item ->
            val state =
                if (missing.contains(item)) {
                    "нужно разрешить"
                } else {
                    "разрешено"
                }
            // Items are numbered from 1, e.g. index 0 shows as "1.".
            text("${index + 1}. ${title(item)} — $state", 15f)
        }
        text(title(permission), 21f, true)
        text(reason(permission))
        text(
            "Пока разрешения не выданы, главный экран недоступен. Отказ не запускает " +
                "запрос повторно: продолжить можно этой кнопкой или через настройки Android.",
            14f,
        )
        error?.let { text(it, 14f) }
        val androidPermission = runtime(permission)
        Button(activity).apply {
            text =
                if (androidPermission != null && !permanent(androidPermission)) {
                    "Разрешить и продолжить"
                } else {
                    "Открыть настройки"
                }
            isAllCaps = false
            // Disabled while a system dialog is pending, matching the requesting check in advance.
            isEnabled = requesting == null
            setOnClickListener { advance(permission) }
            root.addView(
                this,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        Button(activity).apply {
            text = "Настройки приложения"
            isAllCaps = false
            setOnClickListener { openSettings() }
            root.addView(
                this,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        // isFillViewport stretches the content to full height when it is shorter than the screen.
        showGate(ScrollView(activity).apply { isFillViewport = true; addView(root) })
    }

    /**
     * Example: 24 at density 2.75 gives 66 pixels, truncated toward zero.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()
}
