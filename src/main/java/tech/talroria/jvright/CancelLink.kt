package tech.talroria.jvright

import com.google.gson.JsonElement

import kotlin.jvm.internal.Ref

internal suspend fun NativeDeviceLink.cancelLink(
    id: Ref.ObjectRef<String?>,
    secret: Ref.ObjectRef<String?>
): Result<JsonElement> = runCatching {
    app.api.request(
        "/api/device-links/${id.element}/cancel",
        obj("secret" to secret.element)
    )
}
