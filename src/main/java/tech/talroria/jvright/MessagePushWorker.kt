/*
 * Handles queued message push work for one account. doWork reads the account, mode, message and
 * job from the input data, and quietly finishes if that account is no longer the active one.
 * Otherwise it registers notices, shows a delivered message and syncs history, or sends a stored
 * reply draft. Exceptions are sorted into retry, announce, cancel or reply-failed outcomes, with
 * retries capped by runAttemptCount. getForegroundInfo supplies the ongoing notification
 * WorkManager shows while the work runs in the foreground.
 */
package tech.talroria.jvright

import android.app.Notification
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MessagePushWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val app = applicationContext as NativeApp
        // channel() is called before the notification is built on the "message_pending" channel
        // id.
        app.messageNotices.channel()
        return ForegroundInfo(
            415,
            Notification.Builder(app, "message_pending")
                .setSmallIcon(R.drawable.ic_notification_message)
                .setContentTitle("JVRight")
                .setContentText("Обновляем сообщения…")
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build(),
        )
    }

    override suspend fun doWork(): Result {
        val app = applicationContext as NativeApp
        val notices = app.messageNotices
        val account = inputData.getString("account") ?: return Result.failure()
        // Work for an account that is no longer active ends as success, so WorkManager neither
        // retries nor reports it as failed.
        if (notices.account != account) return Result.success()
        val mode = inputData.getString("mode")
        // The route may be null. Only "show" and "reply" require it and fail without one.
        val route = PushRoute.parse(account, inputData.getString("message"))
        val job = inputData.getString("job").orEmpty()
        return try {
            when (mode) {
                "register" -> notices.register(account)
                "show" -> {
                    val delivered = route ?: return Result.failure()
                    notices.show(delivered)
                    app.history.sync(account, NativeApi(app.store, account, app.history))
                    app.historyCloud.sync(account)
                }
                "reply" -> {
                    val replyRoute = route ?: return Result.failure()
                    reply(app, replyRoute, job)
                }
                else -> return Result.failure()
            }
            Result.success()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so WorkManager sees the work as stopped instead of
            // receiving a failure or retry result.
            throw error
        } catch (failure: Exception) {
            // API statuses 401, 403 and 404 count as fatal. They block the announce below and the
            // extra show retries.
            val fatal = failure is ApiException && failure.status in listOf(401, 403, 404)
            if (mode == "show" && route != null && !fatal) notices.announce(route)
            // Network and server errors are retried; a shown message also gets a few extra attempts
            val retryable = failure is IOException ||
                failure is ApiException && (failure.status == 429 || failure.status >= 500) ||
                mode == "show" && !fatal && runAttemptCount < 3
            // Every retry path stops at eight attempts. For example, an IOException with
            // runAttemptCount 7 retries, but with runAttemptCount 8 it falls through to failure.
            if (retryable && runAttemptCount < 8) return Result.retry()
            route?.let {
                // A non-fatal show failure keeps its notice, since announce was called above.
                // Every other failure cancels it.
                if (mode != "show" || fatal) notices.cancel(it)
                if (mode == "reply") notices.replyFailed(it, job)
            }
            Result.failure()
        }
    }

    private suspend fun reply(app: NativeApp, route: PushRoute, nonce: String) {
        // The job id is used both in the draft's store key and as the client_nonce sent to the
        // server.
        require(PushRoute.validId(nonce))
        val notices = app.messageNotices
        val key = notices.key(route.account, "reply:$nonce")
        // With no stored draft there is nothing to send, so the work ends as success.
        val stored = app.store.get(key) ?: return
        val draft = CryptoCore.parse(stored) ?: return
        // The draft must belong to the same message the route names.
        require(draft.s("message") == route.message)
        require(draft.s("body").length <= 2000) { "До 2000 символов" }
        // A pending reply expires after one day
        require(System.currentTimeMillis() - draft["created"].asLong < 86_400_000L) {
            "Время отправки истекло"
        }
        val api = NativeApi(app.store, route.account, app.history)
        val location = api.request(route.path).asJsonObject
        val kind = location.s("kind")
        val target = location.s("target")
        require(kind in listOf("channel", "direct") && PushRoute.validId(target))
        val chatPath = when (kind) {
            "channel" -> "/api/channels/$target"
            else -> "/api/direct/$target"
        }
        val identity = app.store.get("identity:${route.account}")?.let { CryptoCore.parse(it) }
            ?: error("Откройте приложение и подключите защищённые чаты")
        val members =
            api.request("$chatPath/text-keys").asJsonObject.getAsJsonArray("members")
        require(members.all { it.asJsonObject.s("key").isNotEmpty() }) { "Ключи чата недоступны" }
        val encrypted = withContext(Dispatchers.Default) {
            val scope = when (kind) {
                "channel" -> target
                else -> "direct:${listOf(route.account, target).sorted().joinToString(":")}"
            }
            CryptoCore.encrypt(
                identity,
                scope,
                obj("body" to draft.s("body")),
                members,
            ) { username, memberKey -> notices.trust(route.account, username, memberKey) }
        }
        // Rechecked after the network and encryption steps, because the active account can change
        // while they suspend. The draft stays stored in that case.
        if (notices.account != route.account) return
        api.request(
            "$chatPath/messages",
            obj("body" to encrypted, "reply_to_id" to route.message, "client_nonce" to nonce),
        )
        // The draft is cleared only after the send request returns.
        app.store.put(key, null)
        // A failed read marker is ignored, so it cannot turn an already sent reply into a retry or
        // failure.
        runCatching {
            api.request("/api/chats/$kind/$target/read", obj("message_id" to route.message))
        }
        notices.viewed(route.account, kind, target)
    }
}
