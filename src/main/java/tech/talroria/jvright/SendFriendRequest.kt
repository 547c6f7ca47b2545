/*
 * Sends a friend request for the person's id, refreshes friends, then shows a confirmation.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

internal suspend fun NativeActivity.sendFriendRequest(person: JsonObject) {
    app.api.request("/api/friends", obj("user_id" to person.s("id")))
    friends()
    notice("Заявка отправлена")
}
