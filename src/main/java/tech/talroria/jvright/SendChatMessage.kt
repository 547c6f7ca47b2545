/*
 * Sends an encrypted chat message: checks length and every member's key, builds the payload with
 * an optional reply quote, encrypts it off the main thread, posts it, then resets reply and input
 * state.
 */
package tech.talroria.jvright

import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.view.View

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeActivity.sendChatMessage(
    typing: NativeChatTyping,
    button: ImageButton,
    value: String,
    target: String,
    context: String,
    replyId: Ref.ObjectRef<String?>,
    replyLabel: TextView,
    field: EditText,
) {
    typing.stop()
    button.isEnabled = false
    // The reply, label and field are cleared only after a successful post, while finally
    // re-enables the button even when a require or request throws.
    try {
        require(value.length <= 2000) { "До 2000 символов" }
        val identity = app.identity()
        val keys = app.api.request("$target/text-keys").asJsonObject.getAsJsonArray("members")
        // A single member with an empty key aborts the send before anything is encrypted or
        // posted.
        for (member in keys) require(member.asJsonObject.s("key").isNotEmpty()) { "Не все участники подключили ключ чата. Попросите их открыть профиль JVRight" }
        val body = withContext(Dispatchers.Default) {
            val payload = obj("body" to value)
            app.history.quote(app.uid(), replyId.element)?.let { payload.add("reply", it) }
            CryptoCore.encrypt(identity, context, payload, keys, app::trust)
        }
        app.api.request("$target/messages", obj("body" to body, "reply_to_id" to replyId.element))
        replyId.element = null
        replyLabel.visibility = View.GONE
        field.text.clear()
        notice("")
    } finally {
        button.isEnabled = true
    }
}
