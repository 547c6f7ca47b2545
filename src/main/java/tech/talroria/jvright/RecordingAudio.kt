/*
 * Mixes 16-bit PCM chunks from several tracks into a two-second ring of 48 kHz mono frames, which
 * read drains in order. add resamples each chunk, averages its channels and sums it into the slots
 * it covers, while read clamps each frame to a short. All three public methods lock the instance.
 */
package tech.talroria.jvright

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** Mixes 16-bit PCM tracks into one mono 48 kHz stream, placed by their timestamps. */
class RecordingAudio {
    private val sumFrames = IntArray(SAMPLE_RATE * 2)
    /**
     * Records which absolute frame each slot holds, so data a lap old reads as silence.
     */
    private val frameStamps = LongArray(SAMPLE_RATE * 2) { -1L }
    private val positions = mutableMapOf<String, Long>()
    private var consumedFrames = 0L

    @Synchronized
    fun add(id: String, data: ByteBuffer, bits: Int, rate: Int, channels: Int, frames: Int, elapsedNanos: Long) {
        if (bits != 16 || rate !in 8_000..96_000 || channels !in 1..8 || frames <= 0) return
        val input = data.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val availableFrames = minOf(frames, input.remaining() / 2 / channels)
        if (availableFrames == 0) return
        // For example, 480 frames at 8 kHz become 480 * 48000 / 8000 = 2880 output frames.
        val outputFrames = availableFrames * SAMPLE_RATE / rate
        val now = SAMPLE_RATE * elapsedNanos / 1_000_000_000L
        // The chunk is placed to end at its timestamp.
        var start = maxOf(0L, now - outputFrames)
        // Keep the track contiguous when the timestamp drifts by at most 0.1 s
        positions[id]?.let { if (abs(it - start) <= SAMPLE_RATE / 10) start = it }
        positions[id] = start + outputFrames
        for (output in 0 until outputFrames) {
            val frame = start + output
            // Drops frames already read or two seconds or more ahead.
            if (frame < consumedFrames || frame >= consumedFrames + sumFrames.size) continue
            val sourceFrame = minOf(availableFrames - 1, output * rate / SAMPLE_RATE)
            var sum = 0
            for (channel in 0 until channels) sum += input.getShort(input.position() + (sourceFrame * channels + channel) * 2).toInt()
            val slot = (frame % sumFrames.size).toInt()
            if (frameStamps[slot] != frame) {
                frameStamps[slot] = frame
                sumFrames[slot] = 0
            }
            // Tracks sum here, and clipping happens only in read.
            sumFrames[slot] += sum / channels
        }
    }

    @Synchronized
    fun read(count: Int): ByteArray {
        val buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(count) {
            val frame = consumedFrames++
            val slot = (frame % sumFrames.size).toInt()
            val value = if (frameStamps[slot] == frame) sumFrames[slot] else 0
            buffer.putShort(value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return buffer.array()
    }

    @Synchronized
    fun remove(id: String) {
        // The next chunk for this id is then placed by its timestamp alone.
        positions.remove(id)
    }

    companion object { const val SAMPLE_RATE = 48_000 }
}
