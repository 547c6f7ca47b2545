/*
 * Ends a ringing call on the server and in the telecom layer, then clears the ringing state.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

internal suspend fun NativeActivity.endRinging(call: JsonObject) {
    // Incoming calls end as declined and outgoing ones as cancelled.
    app.api.request("/api/calls/${call.s("id")}/end", obj("reason" to if (call.b("incoming")) "declined" else "cancelled"))
    app.directTelecom.ended(call.s("id"), if (call.b("incoming")) "declined" else "cancelled")
    clearRinging()
}
