/*
 * Cancels a device link on the server and returns either the response or the thrown failure as a
 * Result.
 */
package tech.talroria.jvright

import com.google.gson.JsonElement

internal suspend fun NativeDeviceLink.cancelLink(
    id: String?,
    secret: String?
): Result<JsonElement> = runCatching {
    app.api.request(
        "/api/device-links/$id/cancel",
        obj("secret" to secret)
    )
}
