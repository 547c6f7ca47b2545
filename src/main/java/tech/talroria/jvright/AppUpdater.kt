/*
 * Checks a remote JSON manifest for a build with a version code above 27, downloads that APK
 * through DownloadManager, verifies it and hands it to the system installer. onStart either
 * resumes watching a download id stored in preferences or runs a silent check at most every six
 * hours. check fetches and parses the manifest and offers a dialog. download enqueues the file and
 * stores the id together with the manifest JSON. monitor polls until the download succeeds, then
 * verify and showInstall run. All of these share the single job slot, the started flag,
 * shownDownload and the preference keys, so onStart and onStop must bracket every use.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads and installs only a package-identical, strictly newer APK signed with the same key.
 *
 * Startup never enqueues a download by itself.
 */
class AppUpdater(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val canInstall: () -> Boolean,
    private val notice: (String) -> Unit
) {
    /**
     * The application context backs preferences, DownloadManager and package queries; the activity
     * is used only for dialogs, lifecycle checks and starting activities.
     */
    private val app = activity.applicationContext
    /**
     * "checked" holds the time of the last parsed manifest, "download" the DownloadManager id (-1
     * when absent) and "manifest" the JSON of that download; the last two are written and cleared
     * together.
     */
    private val prefs = app.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    private val downloads = app.getSystemService(DownloadManager::class.java)
    /**
     * With redirects off, a 3xx reply is not successful, so check fails instead of following it.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
    /**
     * Holds one coroutine at a time: check returns early while it is active, monitor cancels it
     * before replacing it, and the install step overwrites it.
     */
    private var job: Job? = null
    private var dialog: AlertDialog? = null
    /**
     * Mirrors onStart/onStop; the monitor loop ends when it turns false, and available() requires
     * it.
     */
    private var started = false
    /**
     * Download id whose install prompt was already shown; -1 lets the next successful poll prompt
     * again.
     */
    private var shownDownload = -1L

    /**
     * A stored download wins over a fresh check; otherwise 6 h (21,600,000 ms) must pass since
     * "checked", and with no stored time the default 0 makes the first start check.
     */
    fun onStart() {
        started = true
        if (prefs.getLong("download", -1) >= 0) monitor(false)
        else if (System.currentTimeMillis() - prefs.getLong("checked", 0) >= 6 * 60 * 60 * 1000L) check(false)
    }

    /**
     * Cancelling the job stops any polling loop, and the dialog is dismissed so none outlives the
     * stop.
     */
    fun onStop() {
        started = false
        job?.cancel()
        job = null
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Only a manual call reports progress and results; automatic failures stay silent.
     */
    fun check(manual: Boolean = true) {
        if (!canInstall()) {
            if (manual) notice("Проверьте обновления после звонка или завершения текущей работы")
            return
        }
        // While a download is recorded, no new manifest is fetched; the call only resumes
        // monitoring.
        if (prefs.getLong("download", -1) >= 0) return monitor(manual)
        if (job?.isActive == true) return
        if (manual) notice("Проверяем обновления…")
        job = scope.launch {
            try {
                val body = withContext(Dispatchers.IO) {
                    http.newCall(Request.Builder()
                        .url("https://updates.example/downloads/android/update.json?v=27&t=${System.currentTimeMillis()}")
                        .header("Cache-Control", "no-cache")
                        .build()).execute().use { response ->
                        if (!response.isSuccessful) error("Сервис обновлений временно недоступен")
                        val source = response.body?.source() ?: error("Пустой ответ сервера")
                        // Read at most one byte past the limit to detect oversized responses.
                        source.request(65_537L)
                        // Taking the minimum with the buffered size avoids an EOF error on bodies
                        // shorter than the limit.
                        val bytes = source.readByteArray(minOf(source.buffer.size, 65_537L))
                        if (bytes.size > 65_536) error("Некорректный ответ сервера")
                        String(bytes, Charsets.UTF_8)
                    }
                }
                // A parse error skips the timestamp update, so a failed check is retried on the
                // next start.
                val update = UpdateManifest.parse(body)
                prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
                // Any version code of 27 or less counts as not newer.
                if (update.versionCode <= 27L) {
                    if (manual) notice("Установлена последняя версия: 1.1.0-native-alpha.20")
                    return@launch
                }
                // If the activity is no longer usable, the offer is dropped until the next check.
                // Size is shown in whole MB rounded down, but at least 1: 500 KB gives 0, then 1;
                // 5.9 MB gives 5.
                if (available()) dialog = AlertDialog.Builder(activity)
                    .setTitle("Доступно обновление ${update.versionName}")
                    .setMessage("${update.notes}\n\nРазмер: ${(update.size / 1024 / 1024).coerceAtLeast(1)} МБ. Android попросит подтвердить установку. Переписка и настройки сохранятся.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Скачать обновление") { _, _ -> download(update, body) }
                    .show()
            } catch (error: CancellationException) {
                // Rethrown so that cancellation from onStop ends the coroutine instead of being
                // reported as a failed check.
                throw error
            } catch (error: Exception) {
                if (manual) notice("Не удалось проверить обновления: ${error.message}")
            }
        }
    }

    private fun download(update: UpdateManifest, manifestJson: String) {
        // The button may be pressed after the app stopped or became busy, so availability is
        // checked again.
        if (!available()) return
        try {
            // The path depends only on versionCode, so a retry for the same version reuses the
            // file that is deleted below.
            val file = apkFile(update)
            file.parentFile?.mkdirs()
            // Remove any earlier download at the same path before enqueuing a new one.
            if (file.exists() && !file.delete()) error("Не удалось заменить прежнюю загрузку")
            val request = DownloadManager.Request(Uri.parse(update.url))
                .setTitle("Обновление JVRight ${update.versionName}")
                .setDescription("После загрузки откройте JVRight для установки")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(file))
                .setAllowedOverRoaming(false)
            val id = downloads.enqueue(request)
            // commit writes synchronously, so the id and manifest are on disk before monitoring
            // reads them back.
            prefs.edit().putString("manifest", manifestJson).putLong("download", id).commit()
            shownDownload = -1
            notice("Обновление загружается. Приложением можно пользоваться")
            monitor(false)
        } catch (error: Exception) {
            notice("Не удалось начать загрузку: ${error.message}")
        }
    }

    /**
     * getExternalFilesDir returns null when storage is unavailable; checkNotNull then throws. For
     * example, version 28 maps to updates/JVRight-28.apk.
     */
    private fun apkFile(update: UpdateManifest): File {
        val root = checkNotNull(app.getExternalFilesDir(null)) { "Хранилище недоступно" }
        return File(root, "updates/JVRight-${update.versionCode}.apk")
    }

    /**
     * The return inside the inline lambda exits pending itself with null; a manifest that fails to
     * parse also gives null.
     */
    private fun pending(): UpdateManifest? = runCatching {
        UpdateManifest.parse(prefs.getString("manifest", null) ?: return null)
    }.getOrNull()

    private fun monitor(manual: Boolean) {
        job?.cancel()
        job = scope.launch {
            val id = prefs.getLong("download", -1)
            val update = pending()
            // A missing id, a missing or unreadable manifest, or a version that is not newer
            // clears the stored state.
            if (id < 0 || update == null || update.versionCode <= 27L) {
                clearDownload(id)
                if (manual) notice("Установлена последняя версия")
                return@launch
            }
            // Returns (status, percent), with -1 when DownloadManager has no row for the id; 30 MB
            // of 60 MB gives 50, clamped to 0..100.
            suspend fun status() = withContext(Dispatchers.IO) {
                downloads.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                    if (!cursor.moveToFirst()) return@use Pair(-1, 0)
                    val code = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val loaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    Pair(code, (loaded * 100 / update.size).toInt().coerceIn(0, 100))
                }
            }
            try {
                while (started) {
                    val (code, percent) = status()
                    when (code) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // A successful download is verified and prompted once per id unless
                            // manual; hashing the whole file runs on IO.
                            if (available() && (manual || shownDownload != id)) {
                                withContext(Dispatchers.IO) { verify(update, apkFile(update)) }
                                if (available()) { shownDownload = id; showInstall(update) }
                            }
                            // Polling ends only after the prompt was shown; otherwise it retries
                            // on the next pass.
                            if (shownDownload == id) return@launch
                        }
                        -1, DownloadManager.STATUS_FAILED -> {
                            clearDownload(id)
                            notice("Обновление не загрузилось. Повторите проверку в настройках")
                            return@launch
                        }
                        else -> if (manual) notice(
                            if (code == DownloadManager.STATUS_PAUSED) "Загрузка ожидает сеть. Она продолжится автоматически"
                            else "Обновление загружается: $percent%"
                        )
                    }
                    delay(if (manual) 3_000 else 1_500)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any verification or query error discards the id and manifest, and
                // DownloadManager.remove also deletes the downloaded file.
                clearDownload(id)
                notice("Обновление не готово к установке: ${error.message}")
            }
        }
    }

    private fun available() = started && !activity.isFinishing &&
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && canInstall()

    private fun showInstall(update: UpdateManifest) {
        if (!available()) return
        dialog = AlertDialog.Builder(activity)
            .setTitle("Обновление готово")
            .setMessage("Установить JVRight ${update.versionName}? Приложение закроется на время установки.")
            .setNegativeButton("Позже", null)
            .setPositiveButton("Установить") { _, _ ->
                if (!available()) return@setPositiveButton notice("Установка доступна после звонка или завершения текущей работы")
                // Without the user's permission to install packages, the prompt is reset so the
                // next successful poll shows it again after the user returns.
                if (!app.packageManager.canRequestPackageInstalls()) {
                    shownDownload = -1
                    notice("Разрешите установку обновлений от JVRight и вернитесь в приложение")
                    // Some devices lack this settings screen, so the failure falls back to a text
                    // hint.
                    runCatching {
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${app.packageName}")))
                    }.onFailure { notice("Откройте разрешение «Установка неизвестных приложений» для JVRight в настройках Android") }
                    return@setPositiveButton
                }
                job = scope.launch {
                    try {
                        // The file is verified again right before installing because it may have
                        // changed since the first check.
                        withContext(Dispatchers.IO) { verify(update, apkFile(update)) }
                        if (!available()) return@launch
                        // The authority must match a FileProvider declared with this name, or
                        // getUriForFile throws.
                        val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", apkFile(update))
                        activity.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        shownDownload = -1
                        notice("Не удалось установить обновление: ${error.message}")
                    }
                }
            }
            .show()
    }

    /**
     * Throws IllegalStateException at the first mismatch, checking in order size, SHA-256, package
     * and version, then signer set.
     */
    private fun verify(update: UpdateManifest, file: File) {
        check(file.isFile && file.length() == update.size) { "Размер APK не совпадает" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase two-digit hex per byte, compared exactly with update.sha256.
        val actualDigest = digest.digest().joinToString("") { "%02x".format(it) }
        check(actualDigest == update.sha256) { "Контрольная сумма APK не совпадает" }

        val packageManager = app.packageManager
        val signaturesFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = checkNotNull(packageManager.getPackageArchiveInfo(file.absolutePath, signaturesFlag)) {
            "Android не распознал APK"
        }
        val installed = packageManager.getPackageInfo(app.packageName, signaturesFlag)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode
        else @Suppress("DEPRECATION") archive.versionCode.toLong()
        // The package must be this app, the version must equal the manifest and exceed 27, and the
        // version names must match.
        check(archive.packageName == app.packageName && versionCode == update.versionCode &&
            versionCode > 27L && archive.versionName == update.versionName) {
            "APK предназначен для другой версии приложения"
        }

        // On P and later the current content signers are used, earlier the legacy signatures; each
        // certificate is mapped through CryptoCore.b64 into a set.
        fun signers(info: PackageInfo) = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures)
            .orEmpty().map { CryptoCore.b64(it.toByteArray()) }.toSet()
        val trusted = signers(installed)
        // An empty installed set fails, and the archive must have exactly the same signers, not a
        // subset.
        check(trusted.isNotEmpty() && signers(archive) == trusted) {
            "Подпись APK отличается от установленного приложения"
        }
    }

    private fun clearDownload(id: Long) {
        // A negative id has no DownloadManager entry to remove; removal errors are ignored so the
        // preferences are always cleared.
        if (id >= 0) runCatching { downloads.remove(id) }
        prefs.edit().remove("download").remove("manifest").apply()
        shownDownload = -1
    }
}
