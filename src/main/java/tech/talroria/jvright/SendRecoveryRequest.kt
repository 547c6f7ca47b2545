/*
 * Requests login and reset-link recovery for the trimmed email, then counts 60 seconds down on the
 * button before a resend.
 */
package tech.talroria.jvright

import android.widget.Button
import android.widget.EditText
import kotlinx.coroutines.delay

internal suspend fun sendRecoveryRequest(activity: NativeActivity, email: EditText, send: Button) {
    var sent = false
    // The finally block re-enables the button even if the request throws or the countdown is
    // cancelled, and sent picks its label.
    try {
      val response = activity.app.api.request("/api/recovery/request", obj("email" to email.text.toString().trim(), "mode" to "both")).asJsonObject
      activity.notice(response.s("message"))
      sent = true
      for (seconds in 60 downTo 1) { send.text = "Повторить через $seconds с"; delay(1000) }
    } finally { send.isEnabled = true; send.text = if (sent) "Отправить повторно" else "Получить логин и ссылку" }
  }
