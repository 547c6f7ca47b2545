/*
 * Unblocks a person on the server, then reloads the activity's blocked people list.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

class UnblockPerson(
    private val activity: NativeActivity,
    private val person: JsonObject
) {
    suspend operator fun invoke() {
        activity.app.api.request("/api/safety/blocks/${person.s("id")}", obj("blocked" to false))
        activity.blockedPeople()
    }
}
