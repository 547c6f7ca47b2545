/*
 * Tracks finished recordings for the current user and copies them to a user-chosen document.
 * completed() takes a file out of the shared pending set and queues it for the gallery. list()
 * shows only finished MP4s in the per-user folder. export() streams one of them to a content URI
 * on a coroutine, writing exporting, progress and status, which notifyStatus() reads to rebuild
 * one notification that each call replaces.
 */
package tech.talroria.jvright

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordingFiles(val app: NativeApp) {
    var progress: Int? = null
        private set
    var exporting = false
        private set
    var status = ""
        private set
    /**
     * Concurrent set, since files may be added or removed off the main thread; list() and export()
     * hide every file still in it.
     */
    val pending: MutableSet<File> = ConcurrentHashMap.newKeySet<File>()
    val gallery by lazy { RecordingGallery(app) }

    fun completed(file: File, recordingMessage: String? = null) {
        // Removing the file first makes it visible to list() even if queuing for the gallery
        // throws.
        pending.remove(file)
        val saved = runCatching { gallery.enqueue(file) }
        if (saved.isSuccess) app.recordingNotice = if (gallery.permitted()) "Запись завершена. Сохраняем в галерею…" else "Запись сохранена в приложении. Для галереи разрешите доступ к памяти в разделе «Записи конференций»."
        if (saved.isFailure) app.recordingNotice = "Запись сохранена в приложении. Повторите сохранение в галерею в разделе «Записи конференций»."
        // The extra message is appended only when it is non-blank and differs from the default
        // completion text.
        if (!recordingMessage.isNullOrBlank() && recordingMessage != "Запись завершена") app.recordingNotice += " $recordingMessage"
        app.showRecordingNotice()
    }

    /**
     * Returns the newest first; a missing or unreadable folder yields an empty list, and empty
     * files are skipped.
     */
    fun list() = (File(app.filesDir, "recordings/${app.uid()}").listFiles()
        ?.filter { it.isFile && it.extension == "mp4" && it.length() > 0 && !pending.contains(it) }
        ?.sortedByDescending { it.lastModified() } ?: emptyList())

    fun export(file: File, uri: Uri) {
        check(!exporting) { "Дождитесь завершения текущего сохранения" }
        // Comparing canonical parents means only a file directly inside this user's folder passes,
        // even when the path contains ".." or links.
        require(file.canonicalFile.parentFile == File(app.filesDir, "recordings/${app.uid()}").canonicalFile)
        require(!pending.contains(file) && list().contains(file)) { "Запись ещё не готова к сохранению" }
        require(uri.scheme == "content") { "Выберите файл через системное окно Android" }
        // Flags are set before launching, so a second call made before the coroutine starts still
        // fails the check above.
        exporting = true
        progress = 0
        status = "Сохраняем ${file.name}"
        notifyStatus()
        app.scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates the target, so a longer existing document is not left
                    // with trailing bytes.
                    app.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                        file.inputStream().use { input ->
                            val buffer = ByteArray(256 * 1024)
                            var copied = 0L
                            var notifiedProgress = -1
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                copied += read
                                // Capped at 99 until the copy has finished
                                val percent = (copied * 100 / file.length().coerceAtLeast(1L)).toInt().coerceAtMost(99)
                                // The notification is posted only when the whole percent changes,
                                // at most about a hundred times per export.
                                if (percent != notifiedProgress) {
                                    withContext(Dispatchers.Main) { progress = percent; notifyStatus(); notifiedProgress = percent }
                                }
                            }
                            output.flush()
                        }
                    } ?: error("Android не предоставил доступ к выбранному файлу")
                }
                progress = 100
                status = "Файл сохранён: ${file.name}"
            } catch (exception: Exception) {
                progress = null
                status = "Не удалось экспортировать. Исходная запись осталась в приложении: ${exception.message}"
            } finally { exporting = false; notifyStatus() }
        }
    }

    fun notifyStatus(message: String = status) {
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("recordings", "Записи конференций", NotificationManager.IMPORTANCE_LOW))
        val open = Intent(app, NativeActivity::class.java).putExtra("show_recordings", true)
        // Same request code and notification id on every call, so each update replaces the
        // previous one.
        val route = PendingIntent.getActivity(app, 620, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(app, "recordings")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Записи JVRight")
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setContentIntent(route)
            .setOnlyAlertOnce(true)
            .setAutoCancel(!exporting)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOngoing(exporting)
            .apply { if (exporting) setProgress(100, progress ?: 0, progress == null) }
        // A failure to post the notification is ignored and does not affect the export.
        runCatching { manager.notify(620, builder.build()) }
    }
}
