/*
 * Builds a channel or direct chat page and keeps it current by polling. chat sets up the composer,
 * then loops every two seconds while the page version is unchanged. Each pass refetches messages
 * and redraws the rows only when the raw answer differs from the last one drawn. It then updates
 * the typing label and read marks from the activity endpoint, and marks the newest incoming
 * message read when it is visible. message builds each bubble and its long-press actions,
 * attachment adds previews or save buttons, and askCompress suspends on a dialog. The shared refs
 * last, replyId and lastReadAt tie the button handlers to the loop.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/** The chat page of a channel or a direct chat: messages, replies, typing, reads, files and voice. */
internal fun NativeActivity.chat(kind: String, target: String, name: String) {
    val uid = app.uid()
    val channel = target.takeIf { kind == "channel" }
    val peer = target.takeIf { kind == "direct" }
    val route = if (channel != null) "/api/channels/$channel" else "/api/direct/$peer"
    // Both sides of a direct chat derive the same scope from the two sorted ids.
    val context = channel ?: listOf(uid, target).sorted().joinToString(":", "direct:")
    page(name, "chat")
    // The loop and markRead compare against this captured value, so they stop once pageVersion
    // changes.
    val version = pageVersion
    app.messageNotices.viewed(uid, kind, target)
    val messages = ui.column().also { content.addView(it) }
    val typingLabel = label("", 12f, content, muted)
    // Holds the id of the message being answered, or null for no reply; message sets it on long
    // press, and the send and upload paths read it.
    val replyId = Ref.ObjectRef<String?>()
    val replyLabel = label("", 12f, content, ui.rose).apply { visibility = View.GONE }
    val composer = ui.row().also { content.addView(it) }
    val field = EditText(this).apply { hint = "Сообщение"; setTextColor(ui.white); setHintTextColor(ui.muted) }
    composer.addView(field, LinearLayout.LayoutParams(0, -2, 1f))
    val typing = NativeChatTyping(app, route)
    field.addTextChangedListener(ChatTypingWatcher(typing, field, this))
    // The last answer the page showed; clearing it makes the next tick draw the chat again.
    val last = Ref.ObjectRef<String>().apply { element = "" }
    val lastReadAt = Ref.LongRef()
    // Declared lateinit because the click lambda passes the button itself to sendChatMessage.
    lateinit var send: ImageButton
    send = ui.icon("Отправить", R.drawable.ic_native_arrow_right, 44, ui.rose) {
        // Clearing last after sending forces the next loop pass to redraw, even if the answer text
        // matches.
        launch { sendChatMessage(typing, send, field.text.toString(), route, context, replyId, replyLabel, field); last.element = "" }
    }
    composer.addView(ui.icon("Прикрепить файл", R.drawable.ic_native_plus, 44) {
        document(false, "*/*") { uri ->
            // A JPEG may be sent compressed; closing the question sends nothing.
            val compress = if (contentResolver.getType(uri) == "image/jpeg") askCompress() ?: return@document else false
            notice("Отправляем файл…")
            NativeFiles(app).upload(uri, channel, peer, replyId.element, compressPhoto = compress)
            notice("")
            last.element = ""
        }
    })
    composer.addView(ui.icon("Голосовое сообщение", R.drawable.ic_native_record, 44) {
        NativeVoiceDraft(this, scope, "Голосовое сообщение · $name") { file ->
            uploadChatFile(file, channel, peer, replyId.element, replyId, replyLabel); last.element = ""
        }.show()
    })
    composer.addView(send)
    // Pairs each own message with its read label; it is cleared and refilled on every redraw.
    val marks = mutableListOf<Pair<ChatRow, TextView>>()
    var rows = emptyList<ChatRow>()
    pageLoop {
        try {
            while (pageVersion == version) {
                val raw = app.api.request("$route/messages")
                // An unchanged answer skips the rebuild, so views and scroll position stay as they
                // are between identical polls.
                if (raw.toString() != last.element) {
                    last.element = raw.toString()
                    // If the block list fails to load, nobody is treated as blocked and the rows
                    // still draw.
                    val blocked = runCatching { app.api.request("/api/safety/blocks").asJsonArray.map { it.asJsonObject.s("id") }.toSet() }.getOrDefault(emptySet())
                    val identity = runCatching { app.identity() }.getOrNull()
                    // Messages removed from this device stay out in every mode, not only when history answers the GET.
                    rows = renderChatRows(raw.asJsonArray, blocked, this, peer.orEmpty(), identity, context).filterNot { app.history.deleted(uid, it.id) }
                    messages.removeAllViews(); marks.clear()
                    rows.forEach { row -> messages.addView(message(row, uid, peer, name, replyId, replyLabel, last, marks)) }
                    // Posted so the scroll runs after the new rows are laid out.
                    scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
                }
                // A failed activity request yields an empty object, so the typing label and marks
                // are still updated from empty state.
                val activity = ChatActivityState(runCatching { app.api.request("$route/activity").asJsonObject }.getOrDefault(obj()))
                typingLabel.text = activity.typingLabel()
                marks.forEach { (row, mark) ->
                    val readers = activity.readCount(row.createdAt, row.postedKeyIds?.minus(uid))
                    // Zero readers leaves the mark blank; a direct chat shows a plain read mark,
                    // and a channel shows the count, for example 3 gives "Прочитали: 3".
                    mark.text = if (readers == 0) "" else if (peer != null) "Прочитано" else "Прочитали: $readers"
                }
                val lastRow = rows.lastOrNull()
                // Converts the last message view's bottom into the scroll content's coordinates;
                // with no child view it is just messages.top.
                val bottom = (messages.getChildAt(rows.size - 1)?.bottom ?: 0) + messages.top
                // Only an incoming message newer than the last one marked qualifies, so lastReadAt
                // prevents repeated read calls for the same row.
                if (lastRow != null && lastRow.authorId != uid && lastRow.createdAt > lastReadAt.element &&
                    ChatActivityState.canMarkRead(app.messageNotices.foreground, hasWindowFocus(), pageVersion == version, scroll.height, bottom, scroll.scrollY)
                ) markRead(this, route, lastRow, lastReadAt, version, kind, target)
                delay(2_000)
            }
        } finally {
            // Runs however the loop ends, including cancellation of the page loop.
            typing.close()
        }
    }
}

private fun NativeActivity.message(
    row: ChatRow, uid: String, peer: String?, chatName: String, replyId: Ref.ObjectRef<String?>, replyLabel: TextView,
    last: Ref.ObjectRef<String>, marks: MutableList<Pair<ChatRow, TextView>>,
): View {
    val mine = row.authorId == uid
    val box = ui.column(8).apply { background = ui.shape(if (mine) ui.card else ui.panel) }
    label(row.author, 12f, box, ui.rose)
    row.reply?.let { label("↪ $it", 12f, box, muted) }
    val call = row.call
    // A call row gets a call-back button only in a direct chat; in a channel it falls through to
    // its text.
    if (call != null && peer != null) {
        label(call.title, 14f, box)
        button(call.action, box) { launch { startDirectCall(false, obj("id" to peer, "display_name" to chatName)) } }
    } else if (row.text.isNotEmpty()) label(row.text, 14f, box)
    row.attachment?.let { attachment(box, it, row) }
    // Added last so the read mark sits at the bottom of the bubble; the loop fills it in.
    if (mine) marks += row to label("", 11f, box, muted)
    box.setOnLongClickListener {
        // The indices match the when below: 0 reply, 1 remove locally, 2 report, which exists only
        // for other people's messages.
        val actions = listOf("Ответить", "Удалить с этого устройства") + if (mine) emptyList() else listOf("Пожаловаться")
        AlertDialog.Builder(this).setItems(actions.toTypedArray()) { _, which ->
            when (which) {
                0 -> {
                    replyId.element = row.id
                    replyLabel.text = "Ответ: ${row.author}: ${row.text.take(80)}"
                    replyLabel.visibility = View.VISIBLE
                }
                1 -> launch { removeHistoryEntry(this, row, last) }
                2 -> report(row.authorId, row.id)
            }
        }.show()
        true
    }
    return box.also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(6) } }
}

private fun NativeActivity.attachment(box: LinearLayout, attachment: JsonObject, row: ChatRow) {
    // Without file details, only the attachment name is shown, with no download.
    val file = row.file ?: return run { label("📎 ${attachment.s("name")}", 13f, box, muted) }
    // Downloads to a temporary file, copies it to the chosen location, and deletes the temporary
    // file even if the copy throws.
    val save = {
        document(true, file.s("type").ifEmpty { "application/octet-stream" }, file.s("name")) { uri ->
            val downloaded = downloadAttachment(this, attachment, row)
            try { FileToUriCopier(this, uri, downloaded).copy() } finally { downloaded.delete() }
            notice("Файл сохранён")
        }
    }
    when {
        file.s("type").startsWith("image/") -> {
            val preview = ImageView(this).apply { adjustViewBounds = true; contentDescription = file.s("name") }
            box.addView(preview, LinearLayout.LayoutParams(-1, ui.dp(180)))
            launch { loadAttachmentPreview(this, attachment, row, preview) }
            button("Сохранить", box) { save() }
        }
        // The bubble gets a download lambda, not the downloaded file itself.
        file.s("type").startsWith("audio/") -> box.addView(NativeAudioBubble(this, scope, { downloadAttachment(this, attachment, row) }, {}, save, VoiceMetadata.durationMs(file)))
        else -> button("📎 ${file.s("name")} · сохранить", box) { save() }
    }
}

/** Asks whether to compress a photo: true, false, or null when the question is closed. */
private suspend fun NativeActivity.askCompress(): Boolean? = suspendCancellableCoroutine { continuation ->
    val dialog = AlertDialog.Builder(this).setTitle("Отправить фото").setMessage("Сжать фото перед отправкой?")
        .setPositiveButton("Сжать", ConfirmCompressListener(continuation))
        .setNegativeButton("Оригинал", DeclineCompressListener(continuation))
        .setOnCancelListener(CancelCompressListener(continuation)).show()
    // If the waiting coroutine is cancelled, the dialog is dismissed so it cannot resume a
    // finished continuation.
    continuation.invokeOnCancellation { dialog.dismiss() }
}
