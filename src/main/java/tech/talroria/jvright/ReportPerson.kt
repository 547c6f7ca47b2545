/*
 * Sends a safety report on a user's message, with the reason picked from values by index and the
 * evidence text, then notifies the user.
 */
package tech.talroria.jvright

import android.widget.EditText

internal suspend fun reportPerson(activity: NativeActivity, uid: String, messageId: String, values: Array<String>, index: Int, evidence: EditText) {
    activity.app.api.request("/api/safety/reports", obj("target_id" to uid, "message_id" to messageId, "reason" to values[index], "evidence" to evidence.text.toString())); activity.notice("Жалоба отправлена оператору")
  }
