/*
 * Uploads a file to a channel or peer, then clears the pending reply only if it still equals the
 * reply chosen when the upload began.
 */
package tech.talroria.jvright

import android.net.Uri
import android.view.View
import android.widget.TextView

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun NativeActivity.uploadChatFile(
    file: File,
    channel: String?,
    peer: String?,
    selectedReply: String?,
    replyId: Ref.ObjectRef<String?>,
    replyLabel: TextView,
) {
    NativeFiles(app).upload(Uri.EMPTY, channel, peer, selectedReply, file)
    if (replyId.element == selectedReply) {
        replyId.element = null
        replyLabel.visibility = View.GONE
    }
}
