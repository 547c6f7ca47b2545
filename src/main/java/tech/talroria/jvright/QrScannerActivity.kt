/*
 * Shows a camera preview that decodes only QR codes and returns the first decoded text that
 * DeviceLinkCrypto.parse accepts. That text goes back as RESULT_OK under VALUE, with the ACCOUNT
 * extra echoed back. Camera start is gated by the resumed, finished and cameraStarted flags and by
 * the permission check. onResume, the permission callback and the retry button all reach the
 * camera through startCamera. onPause releases the camera and torch, and complete latches finished
 * so that later callbacks do nothing. "Вставить ссылку" returns result code PASTE with no value,
 * and "Отмена" finishes without setting a result.
 */
package tech.talroria.jvright

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/** Встроенный сканер QR-кода подключения нового устройства. */
class QrScannerActivity : ComponentActivity() {
    private val ui by lazy { NativeUi(this) }
    private lateinit var scanner: DecoratedBarcodeView
    private lateinit var status: TextView
    private lateinit var retry: Button
    private lateinit var torch: Button
    private var torchOn = false
    /**
     * Set once the permission dialog has been launched and saved across recreation. Asked with no
     * rationale means the system will no longer show the dialog, so the app routes to settings
     * instead.
     */
    private var asked = false
    /**
     * Callbacks that arrive while paused check this flag and then neither touch the camera nor
     * rewrite the status.
     */
    private var resumed = false
    /**
     * Stops a second scanner.resume() when both onResume and the permission callback reach
     * startCamera. It is cleared on pause and on camera error so the camera can be started again.
     */
    private var cameraStarted = false
    /**
     * Latched by complete and never cleared, so decode results and preview callbacks after
     * completion are ignored.
     */
    private var finished = false
    /**
     * If the result arrives before the activity is resumed, startCamera returns early and onResume
     * starts the camera through its own hasPermission branch.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else permissionDenied()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Restoring asked keeps a recreated activity from prompting again automatically.
        asked = state?.getBoolean("asked") ?: false
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val root = ui.column(16).apply { setBackgroundColor(ui.canvas) }
        // Pads by the system bars plus 16dp on each side. For example, a 24dp status bar gives
        // 40dp of top padding. The insets are returned unchanged.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left + ui.dp(16), bars.top + ui.dp(16), bars.right + ui.dp(16), bars.bottom + ui.dp(16))
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(insets.systemWindowInsetLeft + ui.dp(16), insets.systemWindowInsetTop + ui.dp(16), insets.systemWindowInsetRight + ui.dp(16), insets.systemWindowInsetBottom + ui.dp(16))
            }
            @Suppress("DEPRECATION")
            insets
        }
        root.addView(ui.text("Сканировать QR-код", 22f, bold = true))
        root.addView(ui.text("На новом устройстве откройте «Войти по QR-коду». Наведите камеру на код.", 14f, ui.muted).apply { setPadding(0, ui.dp(10), 0, ui.dp(10)) })
        scanner = DecoratedBarcodeView(this).apply {
            contentDescription = "Камера сканирования QR-кода"
            // Собственная строка под камерой заменяет штатный viewfinder-текст.
            setStatusText("")
            barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            barcodeView.addStateListener(object : CameraPreview.StateListener {
                override fun previewSized() = Unit
                // The retry button is hidden and the torch enabled only once a preview is actually
                // running, so a stale error from an earlier attempt is cleared here.
                override fun previewStarted() {
                    if (resumed && !finished) {
                        status.text = "Наведите камеру на QR-код подключения JVRight"
                        retry.visibility = View.GONE
                        torch.isEnabled = true
                    }
                }

                override fun previewStopped() = Unit
                // Clearing cameraStarted lets the "Повторить" button pass startCamera's guard and
                // call resume again.
                override fun cameraError(error: Exception) {
                    cameraStarted = false
                    if (resumed && !finished) {
                        status.text = "Не удалось открыть камеру. Закройте другое приложение, использующее её, и повторите."
                        retry.text = "Повторить"
                        retry.visibility = View.VISIBLE
                        torch.isEnabled = false
                    }
                }
                @Suppress("DEPRECATION")
                override fun cameraClosed() = Unit
            })
            // Decoding continues after each result. A foreign code only changes the status, and
            // scanning stops only in complete.
            decodeContinuous(object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) = acceptCode(result.text)
            })
        }
        // A zero height with weight 1 makes the preview take all the vertical space the text and
        // buttons leave.
        root.addView(scanner, LinearLayout.LayoutParams(-1, 0, 1f))
        status = ui.text("Открываем камеру…", 14f, ui.muted).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(0, ui.dp(10), 0, ui.dp(10))
        }
        root.addView(status)
        // If permission is already granted, for example after a return from settings, the camera
        // starts. If the dialog was shown and no rationale is offered, app settings open.
        // Otherwise the dialog is requested.
        retry = ui.action("Разрешить камеру", true) {
            when {
                hasPermission() -> startCamera()
                asked && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                else -> requestCamera()
            }
        }.apply { visibility = View.GONE }
        root.addView(retry, LinearLayout.LayoutParams(-1, -2))
        torch = ui.action("Включить фонарик", false) {
            torchOn = !torchOn
            if (torchOn) scanner.setTorchOn() else scanner.setTorchOff()
            torch.text = if (torchOn) "Выключить фонарик" else "Включить фонарик"
        }.apply {
            // The torch is hidden without a flash and stays disabled until previewStarted enables
            // it.
            visibility = if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) View.VISIBLE else View.GONE
            isEnabled = false
        }
        root.addView(torch, LinearLayout.LayoutParams(-1, -2))
        // PASTE is 2, which differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
        // tell this choice apart.
        root.addView(ui.action("Вставить ссылку", false) { complete(PASTE) }, LinearLayout.LayoutParams(-1, -2))
        root.addView(ui.action("Отмена", false) { finish() }, LinearLayout.LayoutParams(-1, -2))
        setContentView(root)
    }

    private fun hasPermission() = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun requestCamera() {
        asked = true
        permission.launch(Manifest.permission.CAMERA)
    }

    private fun permissionDenied() {
        status.text = "Для сканирования разрешите доступ к камере. Ссылку можно вставить вручную."
        // The label matches the branch the retry handler will take for the same rationale state.
        retry.text = if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) "Разрешить камеру" else "Открыть настройки"
        retry.visibility = View.VISIBLE
    }

    private fun startCamera() {
        if (!resumed || finished || cameraStarted || !hasPermission()) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            status.text = "На устройстве нет камеры. Вы можете вставить ссылку подключения."
            retry.visibility = View.GONE
            return
        }
        cameraStarted = true
        status.text = "Открываем камеру…"
        scanner.resume()
    }

    private fun acceptCode(value: String?) {
        if (!resumed || finished) return
        // parse is used only as a check, and any exception it throws marks the text as not a link
        // code.
        if (value != null && runCatching { DeviceLinkCrypto.parse(value) }.isSuccess) {
            complete(Activity.RESULT_OK, value)
        } else {
            status.text = "Это не QR-код подключения JVRight. Наведите камеру на код входа в приложение."
        }
    }

    /**
     * The finished check means only the first call sets a result. Decoding stops before the pause
     * so no further result reaches acceptCode. ACCOUNT is copied from the launching intent.
     */
    private fun complete(result: Int, value: String? = null) {
        if (finished) return
        finished = true
        scanner.barcodeView.stopDecoding()
        scanner.pause()
        setResult(result, Intent().putExtra(ACCOUNT, intent.getStringExtra(ACCOUNT)).putExtra(VALUE, value))
        finish()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        val app = application as NativeApp
        val me = app.me
        // This runs on every resume, so the scanner closes if no user is signed in or the
        // signed-in id differs from the ACCOUNT extra.
        if (me == null || me.s("id") != intent.getStringExtra(ACCOUNT)) { finish(); return }
        when {
            hasPermission() -> startCamera()
            !asked -> requestCamera()
            else -> permissionDenied()
        }
    }

    /**
     * The camera pause also turns off the flash, so the torch flag and button are reset to match.
     * Clearing cameraStarted lets the next onResume start the camera again.
     */
    override fun onPause() {
        resumed = false
        scanner.pause()
        cameraStarted = false
        torchOn = false
        scanner.setTorchOff()
        torch.text = "Включить фонарик"
        torch.isEnabled = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("asked", asked)
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val ACCOUNT = "qr_account"
        const val VALUE = "qr_value"
        const val PASTE = 2
    }
}
