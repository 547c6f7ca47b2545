/*
 * Records a LiveKit room into one MP4 file. refreshTracks() attaches a sink to each unmuted audio
 * track and a FrameSlot renderer to up to sixteen video tracks of all participants. The sinks push
 * PCM into RecordingAudio and keep only the newest frame per track. A single worker thread,
 * started by start(), owns the encoders, the EGL context and the MediaMuxer. It tiles the latest
 * frames onto the H.264 encoder's input surface, feeds mixed audio to an AAC encoder in 480-sample
 * chunks and muxes both outputs. stop() detaches every sink and clears running, so the worker
 * drains the encoders, finalizes the file and reports the file or a message through finished.
 */
package tech.talroria.jvright

import android.graphics.Matrix
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.GLES20
import android.os.StatFs
import android.view.Surface
import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.video.VideoSinkVisibility
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.GlRectDrawer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoFrameDrawer
import livekit.org.webrtc.VideoSink

/**
 * Производит один MP4-файл H.264 + AAC из кадров WebRTC и PCM-аудиопотока.
 */
class ConferenceRecorder(
    private val room: Room,
    val file: File,
    private val width: Int,
    private val height: Int,
    private val requestedFps: Int,
    private val finished: (File?, String?) -> Unit,
) {
    /**
     * Cleared by stop() and releaseAll(). The audio sinks, the remote visibility callback and the
     * encode loop all poll it.
     */
    private val running = AtomicBoolean(true)
    /**
     * Lets only the first stop() call set stopMessage and tear down the sinks.
     */
    private val stopped = AtomicBoolean(false)
    private val audio = RecordingAudio()
    /**
     * These plain maps have no locking. Both refreshTracks and stop mutate them.
     */
    private val audioSinks = mutableMapOf<AudioTrack, AudioTrackSink>()
    private val videoSinks = mutableMapOf<VideoTrack, FrameSlot>()
    /**
     * The worker reads this snapshot on each video tick. It is always replaced as a whole list,
     * never mutated, so the worker sees a consistent order.
     */
    @Volatile private var sources: List<FrameSlot> = emptyList()
    /**
     * Set by the worker just before its loop. Audio callbacks drop data while it is still 0, and
     * their timestamps are nanoseconds since this instant.
     */
    @Volatile private var startNanos = 0L
    @Volatile private var stopMessage: String? = null
    /**
     * Drops to 30 when no encoder accepts the requested rate above 30.
     */
    @Volatile var actualFps = requestedFps
        private set
    private val worker = Thread({ encode() }, "JVRight recording")

    /**
     * If attaching sinks or starting the thread throws, the worker never runs, so failure is
     * reported here directly.
     */
    fun start() {
        try {
            refreshTracks()
            worker.start()
        } catch (error: Exception) {
            stop()
            finished(null, error.message ?: "Не удалось запустить запись")
        }
    }

    /**
     * Diffs the current publications against the sinks already attached. It detaches sinks whose
     * track vanished or was muted, attaches new ones and leaves unchanged tracks alone. After
     * stop() it does nothing, so no sink is re-added.
     */
    fun refreshTracks() {
        if (!running.get()) return
        val participants = room.remoteParticipants.values + room.localParticipant
        val publications = participants.flatMap { it.trackPublications.values }.filter { !it.muted }

        val audioTracks = publications.mapNotNull { it.track as? AudioTrack }.toSet()
        audioSinks.keys.toList().filter { it !in audioTracks }.forEach { track ->
            runCatching { track.removeSink(audioSinks.remove(track)!!) }
            // Audio sources are keyed by the track's hashCode string, the same key used when
            // adding data.
            audio.remove(track.hashCode().toString())
        }
        audioTracks.filterNot { it in audioSinks }.forEach { track ->
            val sink = AudioTrackSink { data, bits, rate, channels, frames, _ ->
                if (!running.get() || startNanos <= 0) return@AudioTrackSink
                audio.add(track.hashCode().toString(), data, bits, rate, channels, frames, System.nanoTime() - startNanos)
            }
            audioSinks[track] = sink
            track.addSink(sink)
        }

        // Сначала идут демонстрации экрана; записывается не больше шестнадцати видеопотоков.
        val requested = publications.filter { it.track is VideoTrack }
            .sortedByDescending { it.source == Track.Source.SCREEN_SHARE }
            .take(16)
        val videoTracks = requested.map { it.track as VideoTrack }.toSet()
        videoSinks.keys.toList().filter { it !in videoTracks }.forEach { track ->
            val sink = videoSinks.remove(track)!!
            runCatching { track.removeRenderer(sink) }
            // Closing releases the held frame and makes later onFrame calls no-ops.
            sink.close()
        }
        requested.forEach { publication ->
            val track = publication.track as VideoTrack
            if (track !in videoSinks) {
                val sink = FrameSlot(publication.source == Track.Source.SCREEN_SHARE)
                videoSinks[track] = sink
                if (track is RemoteVideoTrack) {
                    // Remote tracks are told the sink is visible while recording runs and wants
                    // frames of width×height.
                    track.addRenderer(sink, object : VideoSinkVisibility() {
                        override fun isVisible() = running.get()
                        override fun size() = Track.Dimensions(width, height)
                    })
                } else track.addRenderer(sink)
            }
        }
        // Keeps the sorted order, so a screen share, when present, is at index 0. encode() relies
        // on that for its layout.
        sources = requested.mapNotNull { videoSinks[it.track] }
    }

    fun stop(message: String? = null) {
        if (!stopped.compareAndSet(false, true)) return
        // Written before running is cleared, so the worker, which reads stopMessage after its loop
        // exits, sees it.
        stopMessage = message
        running.set(false)
        audioSinks.forEach { (track, sink) -> runCatching { track.removeSink(sink) } }
        audioSinks.clear()
        videoSinks.forEach { (track, sink) -> runCatching { track.removeRenderer(sink) }; sink.close() }
        videoSinks.clear()
        sources = emptyList()
    }

    private fun encode() {
        var success = false
        var message: String? = null
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        var videoTrack = -1
        var audioTrack = -1
        val pending = mutableListOf<Sample>()
        var pendingBytes = 0
        var videoWritten = 0
        var audioWritten = 0
        var eglBase: EglBase? = null
        var frameDrawer: VideoFrameDrawer? = null
        var drawer: GlRectDrawer? = null
        var inputSurface: Surface? = null
        var videoEncoder: MediaCodec? = null
        var audioEncoder: MediaCodec? = null
        // Skips samples with a negative timestamp or no data, and routes each one to the video or
        // audio muxer track.
        fun write(sample: Sample) {
            if (sample.pts < 0L || sample.data.isEmpty()) return
            val info = MediaCodec.BufferInfo().apply { set(0, sample.data.size, sample.pts, sample.flags) }
            muxer!!.writeSampleData(if (sample.video) videoTrack else audioTrack, ByteBuffer.wrap(sample.data), info)
            if (sample.video) videoWritten++ else audioWritten++
        }
        // Polls without waiting. It returns false when no output is ready and true only after the
        // end-of-stream buffer is consumed. Output that arrives before both tracks are added is
        // held in pending. The muxer starts once both formats are known, then pending is flushed
        // in order. Buffering past 4 MiB throws.
        fun drain(codec: MediaCodec, video: Boolean): Boolean {
            val info = MediaCodec.BufferInfo()
            while (true) {
                val index = codec.dequeueOutputBuffer(info, 0)
                when {
                    index == MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        if (video) videoTrack = muxer!!.addTrack(codec.outputFormat)
                        else audioTrack = muxer!!.addTrack(codec.outputFormat)
                        if (videoTrack >= 0 && audioTrack >= 0 && !muxerStarted) {
                            muxer!!.start()
                            muxerStarted = true
                            pending.forEach(::write)
                            pending.clear()
                            pendingBytes = 0
                        }
                    }
                    index >= 0 -> {
                        // Codec-config buffers are skipped because the muxer receives that data
                        // through the output format passed to addTrack.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            // The bytes are copied out because the buffer returns to the codec at
                            // releaseOutputBuffer.
                            val data = codec.getOutputBuffer(index)!!.run {
                                position(info.offset)
                                limit(info.offset + info.size)
                                ByteArray(info.size).also { get(it) }
                            }
                            val sample = Sample(video, data, info.presentationTimeUs, info.flags)
                            if (muxerStarted) write(sample) else {
                                pendingBytes += data.size
                                if (pendingBytes > 4 * 1024 * 1024) {
                                    throw IllegalStateException("Кодировщик не подготовил дорожки записи")
                                }
                                pending.add(sample)
                            }
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                    }
                }
            }
        }

        // GL helpers are released before the EGL context, then the surface, the encoders and the
        // muxer. A failed muxer stop turns the result into a failure.
        fun releaseAll() {
            running.set(false)
            frameDrawer?.let { runCatching { it.release() } }
            drawer?.let { runCatching { it.release() } }
            eglBase?.let { runCatching { it.release() } }
            inputSurface?.let { runCatching { it.release() } }
            videoEncoder?.let { runCatching { it.stop() }; runCatching { it.release() } }
            audioEncoder?.let { runCatching { it.stop() }; runCatching { it.release() } }
            try {
                if (muxerStarted) muxer?.stop()
            } catch (_: Exception) {
                success = false
            }
            runCatching { muxer?.release() }
        }

        try {
            val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                )
                // Uses 12 Mbit/s for heights of 1080 and above, otherwise 5 Mbit/s.
                setInteger(MediaFormat.KEY_BIT_RATE, if (height >= 1080) 12_000_000 else 5_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, requestedFps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            var encoderName = codecList.findEncoderForFormat(videoFormat)
            if (encoderName == null && requestedFps > 30) {
                actualFps = 30
                videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, actualFps)
                encoderName = codecList.findEncoderForFormat(videoFormat)
            }
            if (encoderName == null) {
                throw IllegalArgumentException("На устройстве нет кодировщика выбранного качества. Выберите 720p.")
            }
            val videoCodec = MediaCodec.createByCodecName(encoderName)
            videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            videoEncoder = videoCodec
            // The input surface is created after configure and before start, as MediaCodec
            // requires. The recordable EGL surface renders into it, current on this worker thread
            // only.
            inputSurface = videoCodec.createInputSurface()
            eglBase = EglBase.create(null, EglBase.CONFIG_RECORDABLE)
            eglBase!!.createSurface(inputSurface)
            eglBase!!.makeCurrent()
            drawer = GlRectDrawer()
            frameDrawer = VideoFrameDrawer()
            val aacCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            aacCodec.configure(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RecordingAudio.SAMPLE_RATE, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
                },
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            audioEncoder = aacCodec
            file.parentFile!!.mkdirs()
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            videoCodec.start()
            aacCodec.start()
            // Audio sinks begin buffering only from this moment, after both encoders are running.
            startNanos = System.nanoTime()
            var nextVideo = 0L
            var audioFrames = 0L
            var lastSpaceCheck = 0L
            while (running.get()) {
                val elapsed = System.nanoTime() - startNanos
                // Checks free space at most every 2 s and fails once 50 MiB or less remain.
                if (elapsed - lastSpaceCheck > 2_000_000_000L) {
                    if (StatFs(file.parentFile!!.absolutePath).availableBytes <= 50L * 1024 * 1024) {
                        throw IllegalStateException("Запись остановлена: на телефоне заканчивается место")
                    }
                    lastSpaceCheck = elapsed
                }

                // Аудио подаётся порциями по 480 сэмплов с отставанием в 50 мс от текущего времени.
                val targetFrames = max(0L, (elapsed - 50_000_000L) * RecordingAudio.SAMPLE_RATE / 1_000_000_000L)
                // A backlog of 96,000 frames means the encoder cannot keep up, so recording fails.
                if (targetFrames - audioFrames >= 96_000L) {
                    throw IllegalStateException("Телефон не успевает кодировать запись. Выберите 720p.")
                }
                var audioChunks = 0
                // Caps the loop at 128 chunks per pass so video ticks are not starved. Draining
                // first frees input buffers, and the loop stops when none is free. Timestamps come
                // from the running frame count in microseconds.
                while (audioFrames + 480 <= targetFrames && audioChunks < 128) {
                    drain(aacCodec, false)
                    val input = aacCodec.dequeueInputBuffer(0)
                    if (input < 0) break
                    val samples = audio.read(480)
                    aacCodec.getInputBuffer(input)!!.apply {
                        clear()
                        put(samples)
                    }
                    aacCodec.queueInputBuffer(input, 0, samples.size, audioFrames * 1_000_000 / RecordingAudio.SAMPLE_RATE, 0)
                    audioFrames += 480
                    audioChunks++
                }
                if (elapsed >= nextVideo) {
                    eglBase!!.makeCurrent()
                    GLES20.glClearColor(0.08f, 0.075f, 0.095f, 1f)
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                    val current = sources
                    // Builds a near-square grid. For 5 sources, columns = ceil(√5) = 3 and rows =
                    // ceil(5/3) = 2.
                    val columns = ceil(sqrt(current.size.toDouble())).toInt().coerceAtLeast(1)
                    val rows = ceil(current.size / columns.toDouble()).toInt().coerceAtLeast(1)
                    // Screen layout applies only when the first source is a screen share, which
                    // the sort in refreshTracks guarantees if one exists.
                    val screenLayout = current.firstOrNull()?.screen == true
                    current.forEachIndexed { index, sink ->
                        val frame = sink.take() ?: return@forEachIndexed
                        // Y counts from the bottom, as in glViewport. With a screen share and two
                        // cameras at 1280×720, the screen gets (0, 144, 1280, 576) and the cameras
                        // get (0, 0, 640, 144) and (640, 0, 640, 144). In the grid, index 0 lands
                        // in the top row.
                        val (left, top, cellWidth, cellHeight) = if (screenLayout) {
                            if (index == 0) {
                                intArrayOf(0, if (current.size > 1) height / 5 else 0, width, if (current.size > 1) height * 4 / 5 else height)
                            } else {
                                val strip = current.size - 1
                                val stripIndex = index - 1
                                intArrayOf(stripIndex * width / strip, 0, width / strip, height / 5)
                            }
                        } else {
                            intArrayOf((index % columns) * width / columns, (rows - 1 - index / columns) * height / rows, width / columns, height / rows)
                        }
                        // Fits the frame inside its cell and centres it. A 480×640 frame in a
                        // 640×360 cell gives scale min(1.33, 0.5625) = 0.5625, so it is drawn
                        // 270×360 with a 185 px left offset.
                        val scale = min(cellWidth.toFloat() / frame.rotatedWidth, cellHeight.toFloat() / frame.rotatedHeight)
                        val drawWidth = (frame.rotatedWidth * scale).toInt().coerceAtLeast(1)
                        val drawHeight = (frame.rotatedHeight * scale).toInt().coerceAtLeast(1)
                        try {
                            frameDrawer!!.drawFrame(frame, drawer, Matrix(), left + (cellWidth - drawWidth) / 2, top + (cellHeight - drawHeight) / 2, drawWidth, drawHeight)
                        } finally {
                            frame.release()
                        }
                    }
                    // The elapsed nanoseconds become the encoder's presentation timestamp for this
                    // frame.
                    eglBase!!.swapBuffers(elapsed)
                    // The next tick is scheduled from now, so a late tick never causes a burst.
                    // The real rate can fall below actualFps.
                    nextVideo = elapsed + 1_000_000_000L / actualFps
                }
                drain(videoCodec, true)
                drain(aacCodec, false)
                Thread.sleep(3)
            }
            // After input ends, both encoders get up to 5 s to emit their end-of-stream buffers.
            // Audio end-of-stream is retried until an input buffer is free.
            videoCodec.signalEndOfInputStream()
            val deadline = System.nanoTime() + 5_000_000_000L
            var audioEndSent = false
            var videoEnded = false
            var audioEnded = false
            while (System.nanoTime() < deadline && !(videoEnded && audioEnded)) {
                if (!audioEndSent) {
                    val input = aacCodec.dequeueInputBuffer(0)
                    if (input >= 0) {
                        aacCodec.queueInputBuffer(input, 0, 0, audioFrames * 1_000_000 / RecordingAudio.SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        audioEndSent = true
                    }
                }
                if (!videoEnded) videoEnded = drain(videoCodec, true)
                if (!audioEnded) audioEnded = drain(aacCodec, false)
                Thread.sleep(3)
            }
            // The file counts as a recording only if the muxer started and at least one video and
            // one audio sample were written.
            success = muxerStarted && videoWritten > 0 && audioWritten > 0
        } catch (error: Exception) {
            message = error.message ?: "Не удалось записать конференцию"
            // Even after an error, output already written is kept when it meets the same test.
            success = muxerStarted && videoWritten > 0 && audioWritten > 0
        } catch (error: Throwable) {
            releaseAll()
            file.delete()
            finished(null, stopMessage ?: "Запись слишком короткая")
            throw error
        }
        releaseAll()
        if (!success) file.delete()
        // An encoder message takes precedence over stopMessage. The "too short" text is used only
        // when nothing usable was written.
        finished(if (success) file else null, message ?: stopMessage ?: if (success) null else "Запись слишком короткая")
    }

    /**
     * Encoder output waiting for the muxer to start.
     */
    private data class Sample(val video: Boolean, val data: ByteArray, val pts: Long, val flags: Int)

    /**
     * Holds only the newest frame of one track, converted to an I420 buffer. Its methods are
     * synchronized because onFrame runs on the track's thread while take and close run elsewhere.
     */
    private class FrameSlot(val screen: Boolean) : VideoSink {
        private var frame: VideoFrame? = null
        private var closed = false
        @Synchronized override fun onFrame(value: VideoFrame) {
            if (closed) return
            val buffer = value.buffer.toI420() ?: return
            // The previous frame is released, so at most one frame is held at a time.
            frame?.release()
            frame = VideoFrame(buffer, value.rotation, value.timestampNs)
        }
        /**
         * The caller gets its own reference and must release it. The slot keeps its reference, so
         * the same frame is redrawn on later ticks until a new one arrives.
         */
        @Synchronized fun take() = frame?.also { it.retain() }
        @Synchronized fun close() {
            closed = true
            frame?.release()
            frame = null
        }
    }
}
