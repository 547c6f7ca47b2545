/*
 * Turns message pushes into notifications. The account property, persisted in the store, says
 * which account pushes belong to. show fetches the pushed message, decrypts jve1 bodies with the
 * stored identity while pinning author fingerprints through trust, and posts a notice tagged per
 * message with a reply action. Each notice carries its chat key in its extras; viewed matches on
 * that key. signedOut clears the account, every notice and the account's tagged work.
 */
package tech.talroria.jvright

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Message notifications of the signed-in account: push registration, a notification per pushed
 * message with a reply action, and their removal when the chat is read or the user signs out.
 */
class MessageNotices(private val app: NativeApp) {
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /** Set by the activity while it is shown. */
    @Volatile var foreground = false

    /** The account pushes are handled for, kept in the store so workers started after a restart see it. */
    var account: String?
        get() = app.store.get("push:account")
        set(value) = app.store.put("push:account", value)

    /** The store key of per-account notice data. */
    fun key(account: String, name: String) = "notices:$account:$name"

    /**
     * Called before every post. Creating a channel that already exists keeps the user's settings,
     * so this only makes sure all three channels exist.
     */
    fun channel() {
        // High importance with the ringtone sound and vibration, so call notices ring like a
        // phone.
        val calls = NotificationChannel("incoming_calls", "Входящие звонки", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            )
            enableVibration(true)
        }
        manager.createNotificationChannels(listOf(
            NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("message_pending", "Обновление сообщений", NotificationManager.IMPORTANCE_LOW),
            calls,
        ))
    }

    /** Records this device with the server for the account's pushes. */
    suspend fun register(account: String) {
        NativeApi(app.store, account).request("/api/push/register", obj("device" to app.history.device(account)))
    }

    /** Fetches, decrypts and shows one pushed message; any failure is left to the worker. */
    suspend fun show(route: PushRoute) {
        val api = NativeApi(app.store, route.account, app.history)
        val location = api.request(route.path).asJsonObject
        val kind = location.s("kind")
        val target = location.s("target")
        // Any other kind or target throws, which leaves the push to the worker's fallback.
        require(kind in listOf("channel", "direct") && PushRoute.validId(target))
        val message = location.getAsJsonObject("message")
        val author = message.getAsJsonObject("author")
        // The account's own messages from another device are not announced.
        if (author.s("id") == route.account) return
        val attachment = message.get("attachment")?.takeIf { it.isJsonObject }?.asJsonObject
        val body = message.s("body")
        // Bodies without the jve1: prefix are used as they are. Encrypted ones are decrypted on
        // Dispatchers.Default.
        val plain = if (!body.startsWith("jve1:")) message else withContext(Dispatchers.Default) {
            val identity = app.store.get("identity:${route.account}")?.let { CryptoCore.parse(it) }
                ?: error("Откройте приложение и подключите защищённые чаты")
            // The direct scope sorts both ids, so both sides get the same scope: accounts b and a
            // give direct:a:b either way.
            val scope = when (kind) {
                "channel" -> target
                else -> "direct:${listOf(route.account, target).sorted().joinToString(":")}"
            }
            // trust throws on a changed fingerprint, which aborts this notice.
            CryptoCore.decrypt(identity, scope, author.s("id"), body) { user, print -> trust(route.account, user, print) }
        }
        // The active account may have changed while the request and decryption ran.
        if (account != route.account) return
        // A call notice shows its title. Otherwise VoiceMetadata builds the preview from the
        // message and its attachment.
        val text = DirectCallNotice.from(message, route.account, target.takeIf { kind == "direct" })?.title
            ?: VoiceMetadata.preview(plain, attachment)
        val open = Intent(app, NativeActivity::class.java)
            .putExtra("account", route.account).putExtra("chat_kind", kind).putExtra("chat_target", target)
        val reply = Intent(app, NoticeReceiver::class.java).setAction("reply")
            .putExtra("account", route.account).putExtra("message", route.message)
        // RemoteInput writes the typed text into the intent, so it must stay mutable.
        val mutable = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val action = Notification.Action.Builder(
            Icon.createWithResource(app, R.drawable.ic_notification_message), "Ответить",
            PendingIntent.getBroadcast(app, route.message.hashCode(), reply, mutable or PendingIntent.FLAG_UPDATE_CURRENT),
        ).addRemoteInput(RemoteInput.Builder("reply").setLabel("Ответ").build()).build()
        // The chat key lets viewed find this notice. The time shown is the message's created_at,
        // or now if it is missing or null.
        post(route, author.s("display_name").ifEmpty { "JVRight" }, text, open) { builder ->
            builder.addAction(action)
                .addExtras(Bundle().apply { putString(CHAT, "${route.account}:$kind:$target") })
                .setWhen(message.get("created_at")?.takeUnless { it.isJsonNull }?.asLong ?: System.currentTimeMillis())
        }
    }

    /** A generic notice for a message that could not be fetched or decrypted. */
    fun announce(route: PushRoute) {
        post(route, "JVRight", "Новое сообщение", Intent(app, NativeActivity::class.java).putExtra("account", route.account))
    }

    fun cancel(route: PushRoute) {
        runCatching { manager.cancel(tag(route), ID) }
    }

    /** The reply will not be sent: its draft is dropped and its text shown so it is not lost. */
    fun replyFailed(route: PushRoute, job: String) {
        val key = key(route.account, "reply:$job")
        // A missing or unreadable draft gives empty text, which the notice replaces with advice to
        // resend.
        val draft = app.store.get(key)?.let { runCatching { CryptoCore.parse(it).s("body") }.getOrNull() }.orEmpty()
        app.store.put(key, null)
        post(route, "Ответ не отправлен", draft.ifEmpty { "Откройте чат и отправьте ответ снова" },
            Intent(app, NativeActivity::class.java).putExtra("account", route.account))
    }

    /** Removes the notifications of one chat. */
    fun viewed(account: String, kind: String, target: String) {
        val chat = "$account:$kind:$target"
        runCatching {
            // activeNotifications holds only this app's notices. Each match is cancelled by its
            // own tag and id.
            manager.activeNotifications.filter { it.notification.extras.getString(CHAT) == chat }
                .forEach { manager.cancel(it.tag, it.id) }
        }
    }

    /**
     * Pins the first fingerprint seen for a user of this account, like NativeApp.trust; a
     * different one later throws.
     */
    fun trust(account: String, user: String, fingerprint: String) {
        val key = "trust:$account:$user"
        val known = app.store.get(key)
        require(known == null || known == fingerprint) {
            "Ключ участника изменился. Отправка остановлена"
        }
        // Only the first fingerprint is written; an equal one later changes nothing.
        if (known == null) app.store.put(key, fingerprint)
    }

    /** Removes every notification, stops the account's jobs and forgets the account. */
    fun signedOut() {
        val current = account
        // Cleared first, so a show still running sees another account and posts nothing.
        account = null
        runCatching { manager.cancelAll() }
        if (current != null) WorkManager.getInstance(app).cancelAllWorkByTag("account:$current")
    }

    /** Queues a worker for the account; signedOut stops it through the account tag. */
    fun enqueue(worker: Class<out ListenableWorker>, account: String, vararg data: Pair<String, Any?>) {
        // Runs expedited while quota lasts, and as ordinary work after that.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(worker)
            .setInputData(workDataOf("account" to account, *data))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag("account:$account")
            .build())
    }

    /**
     * One tag per message, so announce, replyFailed and show for the same message replace each
     * other's notice, and cancel removes it.
     */
    private fun tag(route: PushRoute) = "message:${route.account}:${route.message}"

    private fun post(route: PushRoute, title: String, text: String, open: Intent, extra: (Notification.Builder) -> Notification.Builder = { it }) {
        channel()
        // FLAG_UPDATE_CURRENT with the message's request code lets a repost update the extras of
        // its open intent.
        val content = PendingIntent.getActivity(app, route.message.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = Notification.Builder(app, "messages")
            .setSmallIcon(R.drawable.ic_notification_message)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(content)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
        // A failure to post (notifications off) is not a failure of the job.
        runCatching { manager.notify(tag(route), ID, extra(builder).build()) }
    }

    private companion object {
        /**
         * Shared by every message notice; the per-message tag tells them apart.
         */
        const val ID = 417
        const val CHAT = "jvright.chat"
    }
}
