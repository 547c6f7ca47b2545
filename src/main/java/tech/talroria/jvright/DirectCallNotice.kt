/*
 * Turns a chat message's missed-call event into notice text. It returns null when peer is absent,
 * when the event is not a missed call with a 32-hex call_id, or when the author is neither the
 * account nor the peer. incoming is true when the peer authored the event; an author equal to
 * account gives the outgoing wording.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

data class DirectCallNotice(val incoming: Boolean) {
    val title get() = if (incoming) "Пропущенный звонок" else "Звонок без ответа"
    val action get() = if (incoming) "Перезвонить" else "Позвонить снова"

    companion object {
        fun from(message: JsonObject, account: String, peer: String?): DirectCallNotice? {
            if (peer == null) return null
            val call = message["call_event"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            if (call.s("type") != "missed" || !call.s("call_id").matches(Regex("[a-f0-9]{32}"))) {
                return null
            }
            val author = message.getAsJsonObject("author").s("id")
            if (author != account && author != peer) return null
            return DirectCallNotice(author == peer)
        }
    }
}
