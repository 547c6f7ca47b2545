/*
 * Shows one voice message as a play button, seek bar, time label, speed toggle and save button.
 * The first tap downloads the audio once through `download`, prepares a MediaPlayer asynchronously
 * and starts it. A loop polling every 250 ms then keeps the seek bar, label and icon in step with
 * the player. `beforePlay` runs before every start. With no duration hint and `preloadMetadata`
 * set, the duration is read once the bubble is on screen, sharing the same cached download.
 * `close()` cancels this bubble's coroutines, releases the player and deletes the file.
 */
package tech.talroria.jvright

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

@Suppress("DEPRECATION")
internal class NativeAudioBubble(
    context: Context,
    parentScope: CoroutineScope,
    private val download: suspend () -> File,
    private val beforePlay: () -> Unit,
    save: () -> Unit,
    durationHintMs: Int = 0,
    private val preloadMetadata: Boolean = false
) : LinearLayout(context) {
    companion object {
        // Shared by every bubble: at most two metadata fetches run at once;
        // the rest wait until a slot is free.
        private val metadataSlots = Semaphore(2)
    }
    private val ui = NativeUi(context)
    /**
     * The SupervisorJob is a child of the parent's Job: cancelling the parent stops this scope,
     * one failing coroutine does not cancel the others, and `scope.cancel()` stops only this
     * bubble's work.
     */
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))
    private val play: ImageButton
    private val seek: SeekBar
    private val time: TextView
    private var file: File? = null
    private var player: MediaPlayer? = null
    /**
     * True only between onPrepared and `fail()` or `close()`; every player call is gated on it, so
     * the player is never touched before it is prepared.
     */
    private var ready = false
    private var closed = false
    /**
     * Set while the user drags the thumb, so the polling loop stops overwriting the progress being
     * chosen.
     */
    private var seeking = false
    private var rate = 1f
    /**
     * A negative hint becomes 0, which means unknown; metadata or the prepared player replace it
     * later.
     */
    private var totalMs = durationHintMs.coerceAtLeast(0)
    // Makes the check-and-assign in localFile() atomic, so concurrent callers
    // don't download the same file twice.
    private val fileLock = Mutex()
    // preloadDuration() runs on every scroll tick; allow only one metadata attempt.
    private var metadataAttempted = false
    // Visibility-gated eager duration fetch: bubbles without a known duration
    // learn "how long" shortly after they first scroll into view.
    private val visibleListener = ViewTreeObserver.OnScrollChangedListener { preloadDuration() }

    private fun clock(value: Int): String = VoiceMetadata.clock(value)

    private fun totalLabel(): String = if (totalMs > 0) clock(totalMs) else "—:—"

    /**
     * The first successful download is cached and returned to every later caller. If `download`
     * throws, `file` stays null and the next call tries again. If `close()` ran during the
     * download, the new file is deleted and cancellation stops the caller.
     */
    private suspend fun localFile(): File = fileLock.withLock {
        file?.let { return it }
        val downloaded = download()
        if (closed) {
            downloaded.delete()
            throw kotlin.coroutines.cancellation.CancellationException("Player closed")
        }
        file = downloaded
        downloaded
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(visibleListener)
        // Posted so the visibility check runs after attach completes, covering bubbles that appear
        // without any scroll.
        post { preloadDuration() }
    }

    override fun onDetachedFromWindow() {
        // Detached bubbles stop reacting to scrolls of the tree they left.
        viewTreeObserver.removeOnScrollChangedListener(visibleListener)
        super.onDetachedFromWindow()
    }

    private fun preloadDuration() {
        // Only back-fill duration when it was NOT expected up-front (we have no hint)
        // and only for bubbles that are actually on screen; download is shared/cached.
        if (closed || totalMs > 0 || metadataAttempted || !preloadMetadata || !isShown || !getGlobalVisibleRect(android.graphics.Rect())) return
        // Set before launching, so a failed read is never retried and later scroll ticks return at
        // once.
        metadataAttempted = true
        scope.launch {
            try {
                // Cap concurrent metadata reads across all bubbles.
                val duration = metadataSlots.withPermit {
                    val audio = localFile()
                    withContext(Dispatchers.IO) { AudioDuration.read(audio) }
                }
                // Once the player is ready, the polling loop owns the label, so only the stored
                // total is updated.
                if (!closed && duration > 0) {
                    totalMs = duration
                    if (!ready) time.text = totalLabel()
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (_: Exception) {
                // silence — progressive display will handle it
            }
        }
    }

    init {
        play = ui.icon("Прослушать голосовое сообщение", R.drawable.ic_native_play, 44, ui.panel, ui.rose) {
            toggle()
        }
        time = ui.text(if (totalMs > 0) VoiceMetadata.clock(totalMs) else "—:—", 10f, ui.rose).apply {
            contentDescription = "Длительность голосового сообщения"
        }
        seek = SeekBar(context).apply {
            progressTintList = android.content.res.ColorStateList.valueOf(ui.rose)
            progressBackgroundTintList = android.content.res.ColorStateList.valueOf(ui.muted)
            thumbTintList = android.content.res.ColorStateList.valueOf(ui.rose)
            contentDescription = "Позиция голосового сообщения"
            isEnabled = false
        }
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = ui.shape(0xFF412F40.toInt(), 16, ui.line)
        setPadding(ui.dp(8), ui.dp(6), ui.dp(4), ui.dp(6))
        addView(play)
        val voice = ui.column().apply {
            addView(seek, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(34)))
            addView(ui.row().apply {
                addView(time, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                val speed = ui.text("1×", 11f, ui.rose, true).apply {
                    contentDescription = "Скорость воспроизведения"
                    setPadding(ui.dp(8), ui.dp(5), ui.dp(8), ui.dp(5))
                    background = ui.touch()
                }
                speed.setOnClickListener {
                    // Cycles 1 → 1.5 → 2 → 1; any other value also resets to 1.
                    rate = when (rate) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }
                    // 1.5f prints as "1.5×", and 2f prints "2.0", which becomes "2×".
                    speed.text = "${rate.toString().removeSuffix(".0")}×"
                    if (ready) player?.let { active ->
                        val wasPlaying = active.isPlaying
                        active.playbackParams = active.getPlaybackParams().setSpeed(rate)
                        // Setting a non-zero speed on a paused MediaPlayer starts it, so a paused
                        // player is paused again.
                        if (!wasPlaying) active.pause()
                    }
                }
                addView(speed)
            })
        }
        addView(voice, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(ui.icon("Сохранить голосовое сообщение", R.drawable.ic_native_download, 36, ui.rose, action = save))
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(source: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is in milliseconds, the same unit as the player position and `totalMs`.
                if (fromUser && ready) time.text = "${clock(progress)} / ${totalLabel()}"
            }
            override fun onStartTrackingTouch(source: SeekBar) { seeking = true }
            override fun onStopTrackingTouch(source: SeekBar) {
                // The player seeks once, on release, rather than on every drag step.
                if (ready) player?.seekTo(seek.progress)
                seeking = false
            }
        })
        // Runs until the scope is cancelled. It does nothing until a prepared player exists, and
        // it keeps polling after completion or failure.
        scope.launch {
            while (isActive) {
                player?.takeIf { ready }?.let { active ->
                    if (!seeking) {
                        seek.progress = active.currentPosition
                        // The prepared player's own duration overrides the hint or metadata value.
                        if (active.duration > 0) totalMs = active.duration
                        // At position zero while stopped, only the total is shown, as before the
                        // first play.
                        time.text = if (active.currentPosition <= 0 && !active.isPlaying) totalLabel() else "${clock(active.currentPosition)} / ${totalLabel()}"
                    }
                    refresh()
                }
                delay(250L)
            }
        }
    }

    private fun refresh() {
        val playing = ready && player?.isPlaying == true
        play.setImageResource(if (playing) R.drawable.ic_native_pause else R.drawable.ic_native_play)
        play.contentDescription = if (playing) "Приостановить голосовое сообщение" else "Прослушать голосовое сообщение"
    }

    private fun toggle() {
        if (ready) {
            player?.let { active ->
                if (active.isPlaying) active.pause() else {
                    beforePlay()
                    active.start()
                    active.playbackParams = active.getPlaybackParams().setSpeed(rate)
                }
            }
            refresh()
            return
        }
        // Disabled so a second tap cannot start a parallel load; onPrepared or `fail()` re-enables
        // it.
        play.isEnabled = false
        time.text = "Загрузка…"
        scope.launch {
            try {
                val audio = localFile()
                if (closed) { audio.delete(); return@launch }
                // A retry after `fail()` leaves the earlier player unreleased until this line.
                player?.release()
                player = MediaPlayer().apply {
                    setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    setDataSource(audio.path)
                    setOnPreparedListener {
                        // `close()` may run while preparing; the listener then does nothing, since
                        // the player has been released.
                        if (closed) return@setOnPreparedListener
                        ready = true
                        play.isEnabled = true
                        seek.isEnabled = true
                        if (duration > 0) totalMs = duration
                        // Keeps the seek bar max positive when the duration is still unknown (0
                        // becomes 1).
                        seek.max = totalMs.coerceAtLeast(1)
                        beforePlay()
                        start()
                        // Speed is applied after `start()`, keeping the rate chosen with the
                        // toggle.
                        playbackParams = playbackParams.setSpeed(rate)
                        refresh()
                    }
                    setOnCompletionListener { refresh() }
                    setOnErrorListener { _, _, _ ->
                        fail()
                        // Returning true marks the error handled, so the completion listener is
                        // not also called.
                        true
                    }
                    prepareAsync()
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (_: Exception) {
                fail()
            }
        }
    }

    private fun fail() {
        ready = false
        play.isEnabled = true
        seek.isEnabled = false
        // Keeps a known duration visible; otherwise the label invites another tap, which goes down
        // the load path because `ready` is false.
        time.text = if (totalMs > 0) totalLabel() else "Повторить загрузку"
        refresh()
    }

    fun pause() {
        // Pausing an unprepared player is skipped; the icon is refreshed either way.
        if (ready) player?.pause()
        refresh()
    }

    fun close() {
        // Set first so an in-flight download or onPrepared sees it and discards its result.
        closed = true
        scope.cancel()
        player?.release()
        player = null
        file?.delete()
        file = null
        ready = false
    }
}
