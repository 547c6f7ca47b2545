package tech.talroria.jvright

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

// Reads the bounds first, then decodes downsampled so the longer side is about 1000px.
internal fun decodeScaledBitmap(downloaded: File): Bitmap? =
        BitmapFactory.Options().run {
            inJustDecodeBounds = true; BitmapFactory.decodeFile(downloaded.path, this)
            // For example, 4000x3000 gives 4 and decodes to 1000x750. Images under 1000px give 0,
            // which is raised to 1.
            inSampleSize = maxOf(1, maxOf(outWidth, outHeight) / 1000); inJustDecodeBounds = false
            BitmapFactory.decodeFile(downloaded.path, this)
        }
