/*
 * Runs both sides of pairing a device by QR code. On the trusted device, scan and paste take a
 * link, showApproval checks it against the server's request and shows a confirm dialog. On the new
 * device, receive registers a fresh key, shows the QR code and polls until the request is
 * approved, then installs the returned key bundle. Each flow keeps at most one dialog of its kind
 * in a field, runs its work as a coroutine tied to that dialog, and cancels that work when the
 * dialog is dismissed.
 */
package tech.talroria.jvright

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeDeviceLink(
  private val activity: ComponentActivity, internal val app: NativeApp, private val scope: CoroutineScope,
  private val connected: suspend () -> Unit, internal val notify: (String) -> Unit,
  private val openScanner: () -> Unit
) {
  private var receiver: AlertDialog? = null
  private var approval: AlertDialog? = null
  private var manual: AlertDialog? = null
  private var failure: AlertDialog? = null
  /**
   * Set while showApproval is still loading, before its dialog exists, so that a second approve
   * call returns early.
   */
  private var loadingApproval = false

  /**
   * Dismissing runs each dialog's dismiss listener, which cancels its job and clears its field.
   */
  fun close() {
    receiver?.dismiss(); approval?.dismiss(); manual?.dismiss(); failure?.dismiss()
  }

  private fun column(): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    // 24 dp converted to pixels: at density 2.0 that is 48 px on every side.
    val p = (24 * resources.displayMetrics.density).toInt()
    setPadding(p, p, p, p)
  }

  private fun text(parent: LinearLayout, value: String): TextView = TextView(activity).apply {
    text = value
    textSize = 16f
    setPadding(0, 12, 0, 12)
    parent.addView(this)
  }

  /**
   * Every coroutine started through here is wrapped in runGuarded.
   */
  private fun launch(block: suspend () -> Unit): Job = scope.launch { runGuarded(block) }

  fun scan() {
    // Approving another device needs a signed-in account, so without one only a message is shown.
    if (app.me == null) return notify("Сначала войдите в аккаунт на доверенном устройстве")
    openScanner()
  }

  fun scanned(code: Int, data: Intent?) {
    // The PASTE result code asks for the link to be entered by hand.
    if (code != Activity.RESULT_OK && code != QrScannerActivity.PASTE) return
    val account = data?.getStringExtra(QrScannerActivity.ACCOUNT)
    // The scanner reports which account it was opened for, and a result is dropped unless that is
    // still the signed-in account.
    if (account == null || app.me?.s("id") != account) return notify("Аккаунт изменился. Повторите сканирование.")
    if (code == QrScannerActivity.PASTE) return paste()
    // A successful scan with no value ends here without a message.
    val value = data?.getStringExtra(QrScannerActivity.VALUE) ?: return
    launch {
      try { approve(value) }
      catch (error: CancellationException) { throw error }
      catch (error: Exception) {
        // Only one failure dialog stays open; an earlier one is closed before the new one replaces
        // it.
        failure?.dismiss()
        failure = AlertDialog.Builder(activity)
          .setTitle("Не удалось подключить устройство")
          .setMessage(error.message
            ?: "Проверьте соединение и создайте новый QR-код.")
          .setPositiveButton("Сканировать снова") { _, _ -> scan() }
          .setNegativeButton("Закрыть", null).show()
      }
    }
  }

  private fun paste() {
    // A second paste request while the form is open is ignored.
    if (manual?.isShowing == true) return
    // The account is read when the form opens and passed on, so approvePaste can compare it later.
    val account = app.uid()
    val form = column(); val input = EditText(activity).apply {
      hint = "https://app.example/app#pair=…"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    }; form.addView(input)
    val status = text(form, "")
    var job: Job? = null
    val dialog = AlertDialog.Builder(activity).setTitle("Ссылка подключения").setView(form)
      .setPositiveButton("Продолжить", null).setNegativeButton("Отмена", null).create()
    manual = dialog
    // Dismissing cancels the check in progress and clears the typed link. The field is cleared
    // only if it still points to this dialog, so a newer form is not forgotten.
    dialog.setOnDismissListener {
      job?.cancel(); input.text.clear(); if (manual === dialog) manual = null
    }
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // The button is disabled at once so that repeated taps cannot start several checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        job = launch {
          status.text = "Проверяем ключ устройства…"
          approvePaste(account, input, dialog, status)
        }
      }
    }
    dialog.show()
  }

  /**
   * Returns without doing anything if an approval is still loading or already on screen.
   */
  suspend fun approve(value: String) {
    if (loadingApproval) return
    if (approval?.isShowing == true) return
    loadingApproval = true
    // The flag is reset in finally, so a parse or network error does not block later scans.
    try { showApproval(value) } finally {
      loadingApproval = false
    }
  }

  private suspend fun showApproval(value: String) {
    val account = app.uid()
    val link = DeviceLinkCrypto.parse(value)
    val request = app.api.request("/api/device-links/${link.id}").asJsonObject
    // If the coroutine was cancelled during the request, it stops here before a dialog is built.
    coroutineContext.ensureActive()
    // The public key held by the server must equal the one in the link, or the approval is
    // refused.
    if (request.s("public_key") != link.publicKey) {
      throw IllegalArgumentException("QR-код не соответствует заявке")
    }
    // If the signed-in account changed during the lookup, require throws and no dialog is shown.
    if (app.uid() != account) require(false)
    val form = column()
    text(form, "Подключайте только своё устройство. Оно получит доступ к аккаунту и защищённым чатам.")
    text(form, "${request.s("label")}\nКод проверки: ${DeviceLinkCrypto.check(link)}")
    val password = EditText(activity).apply {
      hint = "Пароль аккаунта (один раз)"
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      // The password field is shown only when the vault is not ready.
      visibility = if (app.vault.ready()) View.GONE else View.VISIBLE
    }
    form.addView(password)
    val status = text(form, "")
    var job: Job? = null
    val dialog = AlertDialog.Builder(activity).setTitle("Подключить новое устройство")
      .setView(ScrollView(activity).apply { addView(form) })
      .setPositiveButton("Подключить", null).setNegativeButton("Отмена", null).create()
    approval = dialog
    dialog.setOnDismissListener {
      // The password is cleared on every dismiss, whether or not the link was approved.
      password.text.clear(); job?.cancel(); if (approval === dialog) approval = null
    }
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        job = launch {
          status.text = "Подтверждаем вход…"
          approveDeviceLink(account, password, dialog, link, status)
        }
      }
    }
    dialog.show()
  }

  private suspend fun finishConnection(dialog: AlertDialog) {
    // A cancelled flow stops here, so it never reports a connection; the dialog is dismissed only
    // after connected and notify have run.
    coroutineContext.ensureActive()
    connected()
    notify("Устройство подключено. Ключи обновляются автоматически.")
    dialog.dismiss()
  }

  internal fun failed(status: TextView, pendingKeys: Ref.ObjectRef<JsonObject?>, retry: Button, error: Exception) {
    status.text = error.message ?: "Не удалось подключить устройство"
    // A retry is offered only when a key bundle is pending and belongs to the account that is
    // still signed in. Otherwise only the error text is shown.
    if (pendingKeys.element != null) {
      val current = app.me?.s("id")
      if (current == pendingKeys.element?.s("user")) {
        status.text = "Вход подтверждён, но ключи ещё не восстановлены. ${status.text}"
        retry.visibility = View.VISIBLE
      }
    }
  }

  internal suspend fun installKeys(dialog: AlertDialog, retry: Button, status: TextView, bundle: JsonObject) {
    // Throws if the dialog was closed or the account changed while the keys were waiting.
    require(dialog.isShowing && app.me?.s("id") == bundle.s("user")) { "Аккаунт изменился" }
    // The dialog cannot be closed during the install, so a dismiss cannot cut the import short.
    dialog.setCancelable(false)
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
    retry.visibility = View.GONE
    status.text = "Открываем защищённые чаты…"
    withContext(NonCancellable) { installLinkedKeys(bundle) }
    finishConnection(dialog)
  }

  fun receive() {
    if (receiver?.isShowing == true) return
    val account = app.me?.s("id")
    val form = column(); text(
      form,
      "На доверенном устройстве: профиль → «Подключить устройство». Отсканируйте код и подтвердите вход."
    )
    val image = ImageView(activity).apply {
      adjustViewBounds = true
      scaleType = ImageView.ScaleType.FIT_CENTER
      // Height is the smaller of 26% of the screen height and 240 dp. With a 2000 px screen at
      // density 3.0 that is min(520, 720) = 520 px.
      val size = minOf((resources.displayMetrics.heightPixels * 0.26).toInt(),
        (240 * resources.displayMetrics.density).toInt())
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, size)
      contentDescription = "QR-код подключения"
    }; form.addView(image)
    val status = text(form, "Создаём защищённое подключение…")
    val dialog = AlertDialog.Builder(activity)
      .setTitle(if (account == null) "Войти по QR-коду" else "Получить ключи по QR-коду")
      .setView(ScrollView(activity).apply { addView(form) })
      .setPositiveButton("Повторить", null)
      .setNegativeButton("Закрыть", null).create()
    receiver = dialog
    var job: Job? = null
    // A shared mutable holder, so the dismiss listener, the retry button and the polling coroutine
    // all see the same pending bundle.
    val pendingKeys = Ref.ObjectRef<JsonObject?>()
    dialog.setOnDismissListener {
      job?.cancel()
      pendingKeys.element = null
      if (receiver === dialog) receiver = null
    }
    // The dialog must be shown before getButton returns its buttons.
    dialog.show()
    val retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    // The positive button serves only as retry, so it stays hidden until failed makes it visible.
    retry.visibility = View.GONE

    retry.setOnClickListener {
      // If there is no pending bundle, a tap does nothing.
      val keys = pendingKeys.element ?: return@setOnClickListener
      job = scope.launch { receiveInstallKeys(keys, dialog, retry, status, pendingKeys) }
    }

    job = scope.launch {
      // id and secret are declared outside the try so the finally block can withdraw the request.
      var id: String? = null; var secret: String? = null; val claimed = Ref.BooleanRef()
      try {
        try {
          val keyPair = withContext(Dispatchers.Default) { receiveKeyPair() }
          val key = CryptoCore.directPublic(keyPair)
          val request = app.api.request("/api/device-links", obj(
            "public_key" to key, "label" to "JVRight · Android"
          )).asJsonObject
          id = request.s("id")
          secret = request.s("secret")
          val current = DeviceLinkCrypto.Link(request.s("id"), key)
          val bitmap = withContext(Dispatchers.IO) { fetchQrBitmap(id) }
          image.setImageBitmap(bitmap)
          status.text = "Код проверки: ${DeviceLinkCrypto.check(current)}\nКод действует пять минут."
          // expires is compared with epoch milliseconds. Polling every two seconds over five
          // minutes makes about 150 requests.
          while (System.currentTimeMillis() < request.get("expires").asLong) {
            val polled = app.api.request("/api/device-links/$id/poll", obj("secret" to secret)).asJsonObject
            // Checked after every poll, so signing in or out while waiting ends the flow with an
            // error.
            require(app.me?.s("id") == account) { "Аккаунт изменился" }
            if (polled.s("state") == "approved") {
              val bundle = withContext(Dispatchers.Default) {
                openAnswerBundle(current, keyPair, polled.getAsJsonObject("payload"))
              }
              // The bundle must have version 1, a 32-character lowercase hex user and a
              // 43-character claim made of letters, digits, underscore and hyphen.
              require(bundle.get("v").asInt == 1 && Regex("[a-f0-9]{32}").matches(bundle.s("user"))
                && Regex("[A-Za-z0-9_-]{43}").matches(bundle.s("claim")))
              // A signed-in receiver accepts only its own user; a signed-out one accepts any user
              // that passes the format check.
              if (account != null) require(bundle.s("user") == account)
              ensureActive()
              // Checked again after decryption, because the dialog may have closed or the account
              // changed meanwhile.
              require(dialog.isShowing && app.me?.s("id") == account)
              dialog.setCancelable(false); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
              status.text = "Открываем защищённые чаты…"
              // NonCancellable keeps a dismiss from interrupting the import halfway. pendingKeys
              // is set first so a failed import can be retried, and claimed stops the finally
              // block from withdrawing an approved request.
              withContext(NonCancellable) {
                claimLink(id, secret, bundle, claimed, pendingKeys)
              }
              finishConnection(dialog)
              return@launch
            }
            delay(2_000)
          }
          // Reached only when the loop runs out of time without approval.
          status.text = "Код истёк. Закройте окно и создайте новый."
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          // Any other error is shown in the dialog, which stays open so the retry button can be
          // used.
          failed(status, pendingKeys, retry, error)
        }
      } finally {
        // Runs on every exit, including cancellation, so the dialog can be closed again.
        dialog.setCancelable(true)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
        // An unfinished request is withdrawn so the code can't be used later.
        if (id != null && !claimed.element) withContext(NonCancellable) {
          cancelLink(id, secret)
        }
      }
    }
  }
}
