/*
 * Suspending wrapper that only calls the activity's server method.
 */
package tech.talroria.jvright

internal suspend fun startServer(activity: NativeActivity) {
 activity.server()
  }
