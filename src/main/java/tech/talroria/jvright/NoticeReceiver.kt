/*
 * Handles notification action broadcasts by intent action. reply checks the account and message
 * ids, stores the trimmed text as a draft under a nonce key and queues MessagePushWorker. decline
 * checks the call and queues IncomingCallWorker with decline set. Invalid ids, an empty reply or
 * any other action do nothing.
 */
package tech.talroria.jvright

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.UUID

/**
 * Takes the actions of the app's notifications: a reply typed in a message notification is stored
 * as a draft and sent by MessagePushWorker; a declined incoming call is ended by IncomingCallWorker.
 */
class NoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as NativeApp
        val notices = app.messageNotices
        val account = intent.getStringExtra("account")
        when (intent.action) {
            "reply" -> {
                val route = PushRoute.parse(account, intent.getStringExtra("message")) ?: return
                // A reply of only whitespace trims to empty and is dropped.
                val body = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply")?.toString()?.trim().orEmpty()
                if (body.isEmpty()) return
                // The nonce names the draft and is sent as client_nonce, so a retried send is not
                // posted twice.
                val nonce = UUID.randomUUID().toString().replace("-", "")
                app.store.put(
                    notices.key(route.account, "reply:$nonce"),
                    CryptoCore.json.toJson(obj("message" to route.message, "body" to body, "created" to System.currentTimeMillis())),
                )
                // The worker is given the nonce as job, which names the stored draft key.
                notices.enqueue(MessagePushWorker::class.java, route.account, "mode" to "reply", "message" to route.message, "job" to nonce)
                // Removing the notification ends its reply field's wait; a failed send posts a notice.
                notices.cancel(route)
            }
            "decline" -> {
                val route = IncomingCallRoute.parse(account, intent.getStringExtra("call")) ?: return
                notices.enqueue(IncomingCallWorker::class.java, route.account, "call" to route.call, "decline" to true)
            }
        }
    }
}
