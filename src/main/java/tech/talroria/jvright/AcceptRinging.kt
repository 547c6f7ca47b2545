/*
 * Accepts a ringing call: stores a new direct key pair on the activity first, because the request
 * reads it with !!, then posts its public key and connects with the reply.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

class AcceptRinging(
    private val activity: NativeActivity,
    private val call: JsonObject
) {
    suspend operator fun invoke() {
        activity.directPair = CryptoCore.ecPair()
        activity.connectDirect(
            activity.app.api.request(
                "/api/calls/${call.s("id")}/accept",
                obj("public_key" to CryptoCore.directPublic(activity.directPair!!))
            ).asJsonObject
        )
    }
}
