/*
 * Turns a JSON array of chat messages into ChatRow objects, dropping those whose author id is in
 * blockedIds. Bodies starting with jve1: are decrypted with identity and context; on failure the
 * text becomes a lock-prefixed error and the attachment is dropped. Each reply becomes a single
 * "author: text" string, with the text cut to 180 characters.
 */
package tech.talroria.jvright

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun renderChatRows(
    rows: JsonArray,
    blockedIds: Set<String>,
    activity: NativeActivity,
    peer: String,
    identity: JsonObject?,
    context: String
) = rows.filterNot { blockedIds.contains(it.asJsonObject.getAsJsonObject("author").s("id")) }.map { item ->
    val raw = item.asJsonObject
    val author = raw.getAsJsonObject("author")
    var text = raw.s("body")
    // Encrypted messages start with an empty set until the envelope's key ids are read; plain
    // messages keep null.
    var postedKeyIds: Set<String>? = if (text.startsWith("jve1:")) emptySet() else null
    var file: JsonObject? = null
    var attachment = raw.get("attachment")?.takeUnless { it.isJsonNull }?.asJsonObject
    if (text.startsWith("jve1:")) {
        runCatching {
            // A missing identity, like any decrypt error, is caught by onFailure below, which
            // shows its message as the row text.
            require(identity != null) { "Импортируйте ключ чатов в профиле" }
            val plain = CryptoCore.decrypt(
                identity, context, author.s("id"), text, trustPayload(activity.app)
            )
            // Strip the "jve1:" prefix before parsing the envelope.
            postedKeyIds = CryptoCore.parse(text.substring(5)).getAsJsonObject("keys").keySet().toSet()

            // Adopt the quoted reply from the decrypted payload only when it is well-formed.
            runCatching {
                // A malformed reply only skips adoption; the decrypted body and file still apply.
                val reply = plain.get("reply")?.takeUnless { it.isJsonNull }?.asJsonObject
                // Replacing raw's reply means the quote built below uses the decrypted one.
                if (reply?.b("quoted") == true &&
                    reply.s("id").matches(Regex("[a-f0-9]{32}")) &&
                    reply.s("body").length <= 300 &&
                    reply.getAsJsonObject("author").s("display_name").length <= 100
                ) raw.add("reply", reply)
            }
            file = plain.get("file")?.takeUnless { it.isJsonNull }?.asJsonObject
            text = plain.s("body")
        }.onFailure {
            text = "🔒 ${it.message}"
            // Dropped so an unreadable message shows no file.
            attachment = null
        }
    }
    val reply = raw.get("reply")?.takeUnless { it.isJsonNull }?.asJsonObject?.let { quote ->
        if (quote.b("deleted")) "Сообщение удалено или срок хранения истёк" else {
            val quoteAuthor = quote.getAsJsonObject("author")
            // Any failure here, including a missing identity, yields the fixed unavailable notice.
            val quoted = runCatching {
                val body = quote.s("body")
                if (body.startsWith("jve1:")) {
                    require(identity != null)
                    val message = CryptoCore.decrypt(
                        identity, context, quoteAuthor.s("id"),
                        body, quoteTrustPayload(activity.app)
                    )
                    // An empty body falls back to the file name, then to a generic label.
                    message.s("body").ifEmpty {
                        message.get("file")?.takeUnless { it.isJsonNull }?.asJsonObject?.s("name") ?: "Вложение"
                    }
                } else body.ifEmpty {
                    quote.get("attachment")?.takeUnless { it.isJsonNull }?.asJsonObject?.s("name") ?: "Вложение"
                }
            }.getOrDefault("Защищённое сообщение недоступно на этом устройстве")
            "${quoteAuthor.s("display_name")}: ${quoted.take(180)}"
        }
    }
    ChatRow(
        author.s("display_name"), text, attachment, file,
        raw.s("id"), reply, raw.get("created_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
        author.s("id"), postedKeyIds,
        DirectCallNotice.from(raw, activity.app.uid(), peer)
    )
}
