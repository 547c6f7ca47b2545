/*
 * Copies finished recordings from app storage into the shared gallery. enqueue checks permission
 * and schedules one unique RecordingGalleryWorker per file. file rebuilds a checked File from an
 * account and name such as those in the work input. publish copies the bytes into a new MediaStore
 * entry while reporting progress. Status text and busy flags live in a map keyed by absolute path
 * and are lost with the process. incomplete holds each inserted entry until its copy ends, so
 * discardIncomplete can delete it after a failure or cancellation.
 */
package tech.talroria.jvright

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Copies finished recordings into the gallery (Movies/JVRight) through RecordingGalleryWorker.
 * The status of each file lives in memory only.
 */
class RecordingGallery(private val app: NativeApp) {
    /**
     * Absolute path to a pair of status text and busy flag.
     */
    private val states = ConcurrentHashMap<String, Pair<String, Boolean>>()
    // Gallery entries still being written, so a failed copy can remove its half-written entry.
    private val incomplete = ConcurrentHashMap<String, Uri>()

    /**
     * From Android 10 MediaStore needs no permission for the app's own entries; below it the
     * storage permission is required.
     */
    fun permitted() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun enqueue(file: File) {
        // Without permission the file only gets a non-busy message and nothing is queued.
        if (!permitted()) return state(file, "Для сохранения в галерею разрешите доступ к памяти", false)
        // The account is the recording's folder name, matching the recordings/<account> layout
        // that file() checks.
        val account = file.parentFile?.name.orEmpty()
        val request = OneTimeWorkRequestBuilder<RecordingGalleryWorker>()
            .setInputData(workDataOf("account" to account, "name" to file.name))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        state(file, "Ожидает сохранения в галерею…", true)
        // One run per file: a second tap while it is queued or running changes nothing.
        WorkManager.getInstance(app).enqueueUniqueWork("recording-gallery:$account:${file.name}", ExistingWorkPolicy.KEEP, request)
    }

    fun status(file: File) = states[file.absolutePath]?.first.orEmpty()

    fun busy(file: File) = states[file.absolutePath]?.second ?: false

    fun state(file: File, text: String, busy: Boolean) { states[file.absolutePath] = text to busy }

    /**
     * Only a finished recording directly inside the account's recordings folder is accepted.
     */
    fun file(account: String, name: String): File {
        // Account must be 32 lowercase hex characters; name may hold only letters, digits, dot,
        // underscore and dash and must end in .mp4.
        require(Regex("[a-f0-9]{32}").matches(account) && Regex("[A-Za-z0-9._-]+\\.mp4").matches(name))
        val folder = File(app.filesDir, "recordings/$account")
        val file = File(folder, name)
        // Comparing canonical parents refuses a name that resolves outside the folder; empty or
        // missing files are refused too.
        require(file.canonicalFile.parentFile == folder.canonicalFile && file.isFile && file.length() > 0)
        // A recording still being written is refused.
        require(!app.recordings.pending.contains(file)) { "Запись ещё не готова" }
        return file
    }

    suspend fun publish(file: File, progress: (Int) -> Unit) {
        // A run that was stopped earlier may have left an entry behind.
        discardIncomplete(file)
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/JVRight")
                // IS_PENDING keeps the entry hidden from other apps until it is cleared after the
                // copy.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            } else {
                val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "JVRight")
                folder.mkdirs()
                @Suppress("DEPRECATION")
                put(MediaStore.Video.Media.DATA, File(folder, file.name).absolutePath)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val uri = resolver.insert(collection, values) ?: throw java.io.IOException("Галерея недоступна")
        // Recorded before any byte is written, so a failure at any later step leaves an entry that
        // discardIncomplete can delete.
        incomplete[file.absolutePath] = uri
        (resolver.openOutputStream(uri, "w") ?: throw java.io.IOException("Галерея недоступна")).use { output ->
            file.inputStream().use { input ->
                val buffer = ByteArray(256 * 1024)
                // At least 1 so an empty file cannot cause division by zero.
                val total = file.length().coerceAtLeast(1L)
                var copied = 0L
                var reported = -1
                while (true) {
                    // Cancellation is checked before each read of up to 256 KiB; cancelling leaves
                    // the entry in incomplete.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    copied += read
                    // Capped at 99, so 100 is reported only after the entry is finalised; 1 MiB
                    // copied of 4 MiB gives 25. progress runs only when the percent changes.
                    val percent = (copied * 100 / total).toInt().coerceAtMost(99)
                    if (percent != reported) { reported = percent; progress(percent) }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
        }
        incomplete.remove(file.absolutePath)
        progress(100)
    }

    fun discardIncomplete(file: File) {
        // Removing the record first means only one caller deletes a given entry; with no record
        // nothing happens.
        incomplete.remove(file.absolutePath)?.let { app.contentResolver.delete(it, null, null) }
    }
}
