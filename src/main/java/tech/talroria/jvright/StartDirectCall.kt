/*
 * Starts an outgoing direct call, registers it with the telecom layer and shows the ringing
 * screen.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

internal suspend fun NativeActivity.startDirectCall(video: Boolean, peer: JsonObject) {
    app.directVideoRequested = video
    // A fresh key pair is made for each call, and its public half goes to the server.
    directPair = CryptoCore.ecPair()
    val call = app.api.request("/api/calls", obj(
        "user_id" to peer.s("id"),
        "public_key" to CryptoCore.directPublic(directPair!!)
    )).asJsonObject
    ringingId = call.s("id")
    app.directTelecom.observe(app.uid(), call)
    showRinging(call)
}
