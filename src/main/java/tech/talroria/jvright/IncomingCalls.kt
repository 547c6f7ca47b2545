/*
 * Builds and removes the ringing notification for a direct call. live decides from a polled call
 * whether the notice still applies. open builds the activity intent used both by a tap on the
 * notice and by the accept action. display posts under the route's tag with one fixed id, so a
 * later post for the same call replaces it and cancel with that tag removes it.
 */
package tech.talroria.jvright

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import com.google.gson.JsonObject

/** The full-screen notification of a direct call ringing for this device's account. */
internal class IncomingCalls(private val app: NativeApp) {
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /** True while the polled call is this route's call, still ringing, and addressed to me. */
    fun live(route: IncomingCallRoute, call: JsonObject) =
        call.s("id") == route.call && call.s("state") == "ringing" && call.b("incoming")

    /** The activity at this call: ringing, or accepting it at once. */
    fun open(route: IncomingCallRoute, accept: Boolean): Intent = Intent(app, NativeActivity::class.java)
        .putExtra("account", route.account).putExtra("incoming_call", route.call).putExtra("accept_call", accept)

    fun display(route: IncomingCallRoute, call: JsonObject, avatar: Bitmap?) {
        // Makes sure the incoming_calls channel exists before posting to it.
        app.messageNotices.channel()
        val name = call.getAsJsonObject("peer")?.s("display_name").orEmpty().ifEmpty { "JVRight" }
        // Distinct request codes, since pending intents differing only in extras would be merged.
        val code = route.call.hashCode()
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val ringing = PendingIntent.getActivity(app, code, open(route, false), flags)
        // code and code + 1 keep the tap and accept intents apart. The decline broadcast can reuse
        // code because broadcast and activity pending intents are kept separately.
        val accept = PendingIntent.getActivity(app, code + 1, open(route, true), flags)
        val decline = PendingIntent.getBroadcast(app, code, Intent(app, NoticeReceiver::class.java).setAction("decline")
            .putExtra("account", route.account).putExtra("call", route.call), flags)
        val notification = Notification.Builder(app, "incoming_calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(name)
            .setContentText(if (call.b("video")) "Входящий видеозвонок" else "Входящий звонок")
            .apply { if (avatar != null) setLargeIcon(avatar) }
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(ringing)
            .setFullScreenIntent(ringing, true)
            // Reposted on every poll, so it rings only the first time.
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setTimeoutAfter(45_000)
            .addAction(Notification.Action.Builder(null, "Отклонить", decline).build())
            .addAction(Notification.Action.Builder(null, "Принять", accept).build())
            .build()
        // A refused post, for example with notifications off, is ignored. The ringing page still
        // follows the call by polling.
        runCatching { manager.notify(route.tag, ID, notification) }
    }

    fun cancel(route: IncomingCallRoute) {
        runCatching { manager.cancel(route.tag, ID) }
    }

    private companion object {
        /**
         * One id for every call notice; the per-call tag tells them apart. It differs from
         * MessageNotices' id.
         */
        const val ID = 418
    }
}
