/*
 * Accepts the friend request when it is incoming, otherwise cancels it, then refreshes friends.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

internal suspend fun NativeActivity.updateFriendRequest(item: JsonObject) {
    app.api.request("/api/friends/${item.s("id")}", obj("action" to if (item.b("incoming")) "accept" else "cancel"))
    friends()
}
