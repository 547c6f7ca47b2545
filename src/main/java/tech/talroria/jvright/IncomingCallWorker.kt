/*
 * Handles one incoming call, read from the worker's "account" and "call" input, and runs while
 * showing a silent foreground notification. With the "decline" flag set, it polls the call once,
 * ends it on the server as declined only if it is still live, and removes the incoming-call
 * notice. Without the flag, it polls every three seconds for at most 46 seconds, passes each state
 * to directTelecom and refreshes the notice. It stops polling once the call ends, the app comes to
 * the foreground, a call is already active or the account changes.
 */
package tech.talroria.jvright

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class IncomingCallWorker(context: Context, params: WorkerParameters): CoroutineWorker(context, params) {
  override suspend fun getForegroundInfo(): ForegroundInfo {
    val notifications = applicationContext.getSystemService(NotificationManager::class.java)
    // Low importance with sound and vibration turned off keeps this status notice quiet; the
    // ringing notice comes from incomingCalls.display.
    val channel = NotificationChannel(CHANNEL_ID, "Проверка входящего звонка", NotificationManager.IMPORTANCE_LOW)
    channel.setSound(null, null)
    channel.enableVibration(false)
    notifications.createNotificationChannel(channel)
    // The 45-second timeout clears the notice about when the 46-second polling limit in doWork
    // runs out.
    val notification = Notification.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle("JVRight")
      .setContentText("Проверяем входящий звонок…")
      .setOngoing(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setTimeoutAfter(45_000)
      .build()
    return ForegroundInfo(NOTIFICATION_ID, notification)
  }

  override suspend fun doWork(): Result {
    val app = applicationContext as NativeApp
    val route = IncomingCallRoute.parse(inputData.getString("account"), inputData.getString("call")) ?: return Result.failure()
    // A different active account ends the work as a success, so it is not retried.
    if (app.messageNotices.account != route.account) return Result.success()
    val api = NativeApi(app.store, route.account)
    try {
      if (inputData.getBoolean("decline", false)) {
        val call = api.request("/api/calls/poll", obj("call_id" to route.call)).asJsonObject.get("call")?.takeIf { it.isJsonObject }?.asJsonObject
        if (call != null && app.incomingCalls.live(route, call)) api.request("/api/calls/${route.call}/end", obj("reason" to "declined"))
        app.incomingCalls.cancel(route)
      } else {
        // Poll the call state while it rings and keep the notification up to date
        withTimeoutOrNull(46_000) {
          var avatar: Bitmap? = null
          while (isActive && app.messageNotices.account == route.account) {
            val call = api.request("/api/calls/poll", obj("call_id" to route.call)).asJsonObject.get("call")?.takeIf { it.isJsonObject }?.asJsonObject
            // observe runs on the main thread, right away if the worker is already there.
            if (call != null) withContext(Dispatchers.Main.immediate) { app.directTelecom.observe(route.account, call) }
            if (call == null || !app.incomingCalls.live(route, call) || app.messageNotices.foreground || app.call != null) {
              app.incomingCalls.cancel(route)
              return@withTimeoutOrNull
            }
            // The avatar is loaded once and reused for every later refresh.
            if (avatar == null) avatar = NotificationAvatars.load(route.account, call.getAsJsonObject("peer"), api.client)
            app.incomingCalls.display(route, call, avatar)
            delay(3_000)
          }
        }
      }
      return Result.success()
    } catch (error: CancellationException) {
      // Rethrowing cancellation keeps it from being caught below as a failure that would be
      // retried.
      throw error
    } catch (error: Exception) {
      if (error is ApiException && (error.status == 401 || error.status == 403 || error.status == 404)) {
        app.incomingCalls.cancel(route)
        return Result.success()
      }
      // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third run fails.
      return if (runAttemptCount < 2) Result.retry() else Result.failure()
    }
  }

  private companion object {
    const val CHANNEL_ID = "incoming_pending"
    const val NOTIFICATION_ID = 414
  }
}
