/*
 * Downloads an attachment, decodes it to a bitmap off the main thread, shows it in the preview,
 * and makes a tap open it larger in a dialog.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.widget.ImageView

import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAttachmentPreview(
    activity: NativeActivity,
    attachment: JsonObject,
    row: ChatRow,
    preview: ImageView
) {
    val file = NativeFiles(activity.app).download(attachment, row.descriptor)
    try {
        // Decoding runs on the IO dispatcher, and decodeFile returns null for an unreadable image,
        // which leaves the preview blank.
        val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path) }
        preview.setImageBitmap(bitmap)
        // The listener keeps the decoded bitmap rather than the file, so tapping still works after
        // the file is deleted below.
        preview.setOnClickListener {
            val image = ImageView(activity).apply {
                setImageBitmap(bitmap)
                adjustViewBounds = true
                setBackgroundColor(activity.ui.rail)
                contentDescription = "Изображение из чата"
            }
            AlertDialog.Builder(activity)
                .setView(image)
                .setPositiveButton("Закрыть", null)
                .show()
        }
    } finally {
        // The downloaded file is only needed until the bitmap has been decoded.
        file.delete()
    }
}
