/*
 * Copies a recording into the device gallery as foreground WorkManager work, with progress shown
 * both in a notification and in the gallery's per-file state. doWork resolves the file from input
 * data and calls publish with a progress callback. On success it posts an app notice on the main
 * thread. An IOException triggers a retry for the first two attempts; any other failure discards
 * the partial copy and marks the file as not saved. Cancellation records a pending state and
 * rethrows. Once publishing starts, the finally block removes the notification on every outcome.
 */
package tech.talroria.jvright

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordingGalleryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Casts on each access, so the application class must be NativeApp or this throws
     * ClassCastException.
     */
    private val app get() = applicationContext as NativeApp

    /**
     * Per-work notification id derived from the work request id. The id is masked non-negative
     * before the modulo, so it stays in 7000..106999.
     */
    private val notificationId
        get() = 7000 + (id.hashCode() and 0x7fffffff) % 100_000

    /**
     * A null progress gives an indeterminate bar; a number from 0 to 100 fills it. Creating a
     * channel whose id already exists does not add a second channel, so calling this for every
     * progress update is harmless.
     */
    private fun notification(
        text: String,
        progress: Int? = null,
    ): Notification {
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "recordings",
                "Записи конференций",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with the same
        // request code and intent, so the show_recordings flag is always current.
        val open = PendingIntent.getActivity(
            app,
            620,
            Intent(app, NativeActivity::class.java)
                .putExtra("show_recordings", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(app, "recordings")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Сохраняем запись в галерею")
            .setContentText(text)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setProgress(100, progress ?: 0, progress == null)
            .build()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = notification("Movies/JVRight")
        // From API 29 the foreground info must declare a service type, here data sync; older
        // releases use the constructor without one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            val gallery = app.recordings.gallery
            // Missing input becomes an empty string. If the gallery rejects it, the work fails
            // without retry.
            val file = runCatching {
                gallery.file(
                    inputData.getString("account").orEmpty(),
                    inputData.getString("name").orEmpty(),
                )
            }.getOrElse { return@withContext Result.failure() }
            val manager = app.getSystemService(NotificationManager::class.java)
            try {
                // Each progress percent updates the file state and the notification. notify is
                // wrapped so that a failed notification does not abort the copy.
                gallery.publish(file) { percent ->
                    val text = "Сохраняем в галерею: $percent%"
                    gallery.state(file, text, true)
                    runCatching {
                        manager.notify(
                            notificationId,
                            notification(text, percent),
                        )
                    }
                }
                gallery.state(
                    file,
                    "Сохранено в галерее · Movies/JVRight",
                    false,
                )
                withContext(Dispatchers.Main) {
                    app.recordingNotice = (
                        "Запись сохранена в галерее, в альбоме JVRight"
                    )
                    app.showRecordingNotice()
                }
                Result.success()
            } catch (cancelled: CancellationException) {
                gallery.state(file, "Сохранение в галерею продолжится…", true)
                throw cancelled
            } catch (error: Exception) {
                // runAttemptCount starts at 0. Attempts 0 and 1 retry on IOException, and the
                // third attempt fails for good.
                val retryable =
                    error is IOException && runAttemptCount < 2
                if (retryable) {
                    gallery.state(file, "Повторяем сохранение в галерею…", true)
                    Result.retry()
                } else {
                    // Wrapped so that a cleanup error cannot stop the failure state and notice
                    // from being set.
                    runCatching { gallery.discardIncomplete(file) }
                    gallery.state(
                        file,
                        "Не сохранено в галерею. Исходная запись " +
                            "осталась в приложении",
                        false,
                    )
                    withContext(Dispatchers.Main) {
                        app.recordingNotice = (
                            "Не удалось сохранить в галерею. Откройте " +
                                "«Записи конференций» и повторите " +
                                "сохранение."
                        )
                        app.showRecordingNotice()
                    }
                    Result.failure()
                }
            } finally {
                manager.cancel(notificationId)
            }
        }
}
