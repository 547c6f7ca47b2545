/*
 * Reports reading up to a message to the server, then advances the shared read timestamp and marks
 * the chat viewed only if the same page is still in the foreground.
 */
package tech.talroria.jvright

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun markRead(
    activity: NativeActivity,
    route: String,
    lastMessage: ChatRow,
    lastReadAt: Ref.LongRef,
    version: Int,
    kind: String,
    chatTarget: String
) {
    // Request failures end quietly, but cancellation is rethrown so the coroutine still stops.
    val response = try {
        activity.app.api.request("$route/read", obj("message_id" to lastMessage.id))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return
    }
    try {
        // The timestamp never moves backward; seen_at is the candidate, or createdAt when the
        // response lacks it.
        lastReadAt.element = maxOf(
            lastReadAt.element,
            response.asJsonObject["seen_at"]?.asLong ?: lastMessage.createdAt
        )
        if (activity.pageVersion == version && activity.app.messageNotices.foreground) {
            activity.app.messageNotices.viewed(activity.app.uid(), kind, chatTarget)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures while updating the read state are ignored.
    }
}
