/*
 * Produces a notification large icon for a peer. load fetches the peer's avatar from ORIGIN on the
 * IO dispatcher. Otherwise it draws a 128-pixel circle holding the name's first letter. A null
 * peer, or one without an avatar, goes straight to the initial.
 */
package tech.talroria.jvright

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Large icons for notifications: the peer's picture from ORIGIN, else a round initial. */
object NotificationAvatars {
    suspend fun load(account: String, peer: JsonObject?, client: OkHttpClient): Bitmap? = withContext(Dispatchers.IO) {
        // A relative avatar path is prefixed with ORIGIN: /a.png becomes ORIGIN/a.png.
        val url = peer?.s("avatar").orEmpty().let { if (it.startsWith("/")) ORIGIN + it else it }
        // Only pictures on ORIGIN are fetched; any failure falls back to the initial.
        if (url.startsWith("$ORIGIN/")) runCatching {
            client.newCall(Request.Builder().url(url).header("X-JVRight-Account", account).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.byteStream()?.let(BitmapFactory::decodeStream) else null
            }
        }.getOrNull()?.let { return@withContext it }
        initial(peer?.s("display_name").orEmpty())
    }

    private fun initial(name: String): Bitmap {
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val half = SIZE / 2f
        canvas.drawCircle(half, half, half, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF492D40.toInt() })
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(244, 155, 190)
            textSize = half
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Shifting the baseline by half of ascent plus descent centres the letter vertically; a
        // blank name shows "?".
        canvas.drawText(name.trim().firstOrNull()?.uppercase() ?: "?", half, half - (text.descent() + text.ascent()) / 2, text)
        return bitmap
    }

    private const val SIZE = 128
}
