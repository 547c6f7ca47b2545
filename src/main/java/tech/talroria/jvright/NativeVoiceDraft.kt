/*
 * Runs a modal voice-message recorder. show() builds the dialog and at once starts a MediaRecorder
 * writing AAC into a cache file, while tick refreshes the elapsed time on the main looper.
 * stopRecording() finishes the take and enables playback and submit, and submit passes the file to
 * send inside the given scope. Every dismissal runs release(), which deletes the file, so send
 * must not use the file after it returns.
 */
package tech.talroria.jvright

import android.app.Activity
import android.app.AlertDialog
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NativeVoiceDraft(private val activity: Activity, private val scope: CoroutineScope, private val destination: String, private val send: suspend (File) -> Unit) {
    private val ui = NativeUi(activity)
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var stop: Button
    private lateinit var play: Button
    private lateinit var submit: Button
    private var dialog: AlertDialog? = null
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private var file: File? = null
    private var started = 0L
    private var busy = false

    /**
     * True while an upload runs or while the dialog, with its unsent recording, is still showing.
     */
    val hasPendingWork: Boolean get() = busy || dialog?.isShowing == true

    fun show() {
        val content = ui.column(16)
        status = ui.text("Доступ к микрофону…", 14f, ui.rose).apply { setPadding(0, ui.dp(14), 0, ui.dp(14)) }
        content.addView(ui.text(destination, 13f, ui.muted)); content.addView(status)
        stop = ui.action("Остановить запись") { stopRecording() }
        play = ui.action("Прослушать") { }.apply { isEnabled = false }
        // A paused clip restarts from the beginning, since each non-pausing tap builds a fresh
        // MediaPlayer that starts once async preparation completes.
        play.setOnClickListener {
            if (player?.isPlaying == true) player?.pause()
            else try {
                player?.release()
                player = MediaPlayer().apply {
                    setDataSource(file!!.path); setOnPreparedListener { start() }
                    setOnErrorListener { _, _, _ -> status.text = "Аудио недоступно"; true }; prepareAsync()
                }
            } catch (e: Throwable) { status.text = e.message }
        }
        submit = ui.action("Отправить", primary = true) { }.apply { isEnabled = false }
        submit.setOnClickListener {
            val audio = file ?: return@setOnClickListener
            // busy, the non-cancelable dialog and the disabled Cancel button keep close() and the
            // dismiss listener from deleting the file while send reads it.
            busy = true; submit.isEnabled = false; play.isEnabled = false; player?.pause(); dialog?.setCancelable(false)
            dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
            status.text = "Отправляем голосовое сообщение…"
            scope.launch {
                // busy is cleared before close() so the dismiss really happens. Cancellation also
                // closes the dialog but rethrows so the scope sees it.
                try { send(audio); busy = false; close() }
                catch (error: CancellationException) { busy = false; close(); throw error }
                catch (error: Exception) { status.text = "${error.message ?: "Ошибка отправки"}. Запись можно отправить повторно." }
                finally {
                    // Runs after every outcome. After a failed send the file still exists, so
                    // submit can be pressed again.
                    busy = false; submit.isEnabled = true; play.isEnabled = true; dialog?.setCancelable(true)
                    dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                }
            }
        }
        listOf(stop, play, submit).forEach { content.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) }) }
        dialog = AlertDialog.Builder(activity).setTitle("Голосовое сообщение").setView(content).setNegativeButton("Отмена", null).create()
        // Cancel, back and close() all reach release() through this listener.
        dialog?.setOnDismissListener { release() }; dialog?.show()
        try {
            file = File(activity.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
            // The Context constructor exists only from API 31, so older versions use the
            // no-argument one.
            val created = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(activity) else MediaRecorder()
            recorder = created
            created.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96_000); setAudioSamplingRate(48_000); setOutputFile(file!!.path); setMaxDuration(300_000); setMaxFileSize(10L * 1024 * 1024)
                // Reaching the 5-minute or 10 MiB cap raises an info event, which ends the take.
                setOnInfoListener { _, _, _ -> stopRecording() }; prepare(); start()
            }
            started = SystemClock.elapsedRealtime(); handler.post(tick)
        } catch (error: Exception) {
            // Play and submit stay disabled because no take exists.
            recorder?.release(); recorder = null; stop.isEnabled = false
            status.text = "Не удалось начать запись: ${error.message}. Проверьте разрешение микрофона."
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            // The loop ends once stopRecording() or release() clears recorder.
            if (recorder == null) return
            val seconds = (SystemClock.elapsedRealtime() - started) / 1000
            // For example, 125 s elapsed shows 2:05.
            status.text = "Запись ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')} · до 5 минут"
            if (seconds >= 300) stopRecording() else handler.postDelayed(this, 500)
        }
    }

    fun stopRecording() {
        // Clearing recorder first turns repeat calls from the listener, tick or button into
        // no-ops.
        val active = recorder ?: return; recorder = null; handler.removeCallbacks(tick)
        // MediaRecorder.stop() throws when no valid audio was captured, such as a stop right after
        // start, so that take counts as unsaved.
        val saved = try { active.stop(); true } catch (_: Throwable) { false }
        active.release()
        if (saved) {
            // A 4.2 s take renames voice-<time>.m4a to voice-<time>-4200ms.m4a. If the rename
            // fails, the old name stays.
            val milliseconds = (SystemClock.elapsedRealtime() - started).coerceIn(1, 300_000)
            file?.let { original ->
                val named = File(original.parentFile, "${original.nameWithoutExtension}-${milliseconds}ms.m4a")
                if (original.renameTo(named)) file = named
            }
        }
        stop.isEnabled = false; play.isEnabled = saved; submit.isEnabled = saved
        status.text = if (saved) "Прослушайте запись и нажмите «Отправить». Она пока только на этом телефоне." else "Запись слишком короткая. Закройте окно и попробуйте снова."
    }

    fun close() { if (!busy) { dialog?.dismiss(); dialog = null; release() } }
    private fun release() {
        handler.removeCallbacks(tick)
        // runCatching ensures release() follows even when stop() throws.
        recorder?.let { runCatching { it.stop() }; it.release() }; recorder = null
        player?.release(); player = null; file?.delete(); file = null
    }
}
