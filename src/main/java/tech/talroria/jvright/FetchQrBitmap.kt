/*
 * Downloads a device link's QR image over the API's HTTP client and decodes it, throwing on a
 * non-success status or bytes that cannot be decoded.
 */
package tech.talroria.jvright

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import okhttp3.Request

internal fun NativeDeviceLink.fetchQrBitmap(id: String?): Bitmap {
    val request = Request.Builder()
        .url("https://service.example/api/device-links/$id/qr.png")
        .build()
    // use closes the response even when a check throws.
    app.api.client.newCall(request).execute().use { response ->
        require(response.isSuccessful) { "QR-код недоступен" }
        val body = response.body!!
        return checkNotNull(BitmapFactory.decodeStream(body.byteStream())) {
            "QR-код повреждён"
        }
    }
}
