/*
 * Shrinks a photo file in place once it reaches 512 KiB. Bounds are decoded first to reject
 * unreadable images or ones over 48 million pixels. The image is then decoded with power-of-two
 * subsampling, scaled so its longer side is at most 2560 px, oriented from EXIF, and re-encoded as
 * JPEG at quality 85 into a temp file beside the source. The original is replaced only when the
 * result is at least 10% smaller.
 */
package tech.talroria.jvright

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import kotlin.math.max
import kotlin.math.min

object HistoryPhoto {
    private const val LIMIT = 512 * 1024
    private const val MAX_PIXELS = 48_000_000L

    fun compress(source: File) {
        if (source.length() < LIMIT) return
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, options)
        require(options.outWidth > 0 && options.outHeight > 0 &&
                options.outWidth.toLong() * options.outHeight <= MAX_PIXELS) {
            "Для этого фото используйте отправку оригинала"
        }
        var sample = 1
        // For an 8000 px long side, 8000/1 exceeds 5120 and 8000/2=4000 does not, so sample
        // becomes 2.
        while (max(options.outWidth, options.outHeight) / sample > 5120) sample *= 2
        val bitmap = BitmapFactory.decodeFile(source.path,
            BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("Не удалось открыть фото")
        var scaled: Bitmap? = null
        val temp = File.createTempFile("photo-", ".jpg", source.parentFile)
        try {
            val orientation = ExifInterface(source.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix()
            // Because of min(1f, …), images are never enlarged. For a 4000 px side, the factor is
            // 2560/4000=0.64.
            val factor = min(1f, 2560f / max(bitmap.width, bitmap.height))
            matrix.setScale(factor, factor)
            // Rotations and flips are applied after the scale. Orientation values not listed here
            // leave only the scaling.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.postRotate(90f); matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(-90f); matrix.postScale(-1f, 1f)
                }
            }
            // Android may return the source bitmap itself when no transform is needed, so the
            // finally block avoids recycling it twice.
            scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            temp.outputStream().use {
                check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, it))
            }
            // A 1,000,000-byte source is replaced only if the new file is under 900,000 bytes.
            if (temp.length() < source.length() * 0.9) {
                check(temp.renameTo(source))
            }
        } finally {
            if (scaled !== bitmap) scaled?.recycle()
            bitmap.recycle()
            // This runs after a successful rename as well, when nothing is left at the temp path.
            temp.delete()
        }
    }
}
