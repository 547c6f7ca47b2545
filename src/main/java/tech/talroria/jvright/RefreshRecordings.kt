/*
 * Polls the app's recordings state twice a second and copies it into the gallery rows, the
 * progress bar and the info line. It keeps doing so until the calling coroutine is cancelled.
 */
package tech.talroria.jvright

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun refreshRecordings(galleryRows: List<Triple<File, TextView, View>>, progressBar: ProgressBar, activity: NativeActivity, info: TextView) { while (currentCoroutineContext().isActive) {
  // Each row's button stays disabled while the gallery reports its file as busy.
  galleryRows.forEach { (file, status, button) -> status.text = activity.app.recordings.gallery.status(file); button.isEnabled = !activity.app.recordings.gallery.busy(file) }
  progressBar.visibility = if (activity.app.recordings.exporting) View.VISIBLE else View.GONE
  progressBar.progress = activity.app.recordings.progress ?: 0
  val status = activity.app.recordings.status.ifEmpty { activity.app.recordingNotice }
  // While exporting, the percentage is appended, and a null progress reads as 0%. Without an
  // export, only the status or the recording notice is shown.
  info.text = status + if (activity.app.recordings.exporting) " · ${activity.app.recordings.progress ?: 0}%" else ""
  delay(500)
} }
