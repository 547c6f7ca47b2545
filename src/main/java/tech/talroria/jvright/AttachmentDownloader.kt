/*
 * Downloads a chat attachment to a file using the row's descriptor, and returns that file.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

import java.io.File

internal suspend fun downloadAttachment(
    activity: NativeActivity,
    attachment: JsonObject,
    row: ChatRow
): File = NativeFiles(activity.app).download(attachment, row.descriptor)
