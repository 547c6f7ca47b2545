/*
 * Reads an audio file's duration in milliseconds with MediaMetadataRetriever, releasing the
 * retriever in every case.
 */
package tech.talroria.jvright

import android.media.MediaMetadataRetriever
import java.io.File

object AudioDuration {
    fun read(file: File): Int = MediaMetadataRetriever().run {
        try {
            setDataSource(file.path)
            // A missing, non-numeric, zero or over-limit duration, like any thrown exception,
            // yields 0.
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { it in 1..VoiceMetadata.MAX_DURATION_MS }?.toInt() ?: 0
        } catch (e: Exception) {
            0
        } finally { release() }
    }
}
