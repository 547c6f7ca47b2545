package tech.talroria.jvright

import com.google.gson.JsonObject

/** One message of a chat as renderChatRows shows it. */
data class ChatRow(
    val author: String,
    val text: String,
    val attachment: JsonObject?,
    val file: JsonObject?,
    val id: String,
    val reply: String?,
    val createdAt: Long,
    val authorId: String,
    val postedKeyIds: Set<String>?,
    val call: DirectCallNotice?,
) {
    /** The decrypted file descriptor (key, nonce, chunk size) that opens the attachment. */
    val descriptor: JsonObject get() = file ?: error("Вложение недоступно на этом устройстве")
}
