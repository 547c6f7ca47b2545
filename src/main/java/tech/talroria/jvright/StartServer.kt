package tech.talroria.jvright

/**
 * This delegates entirely to activity.server() and adds no checks.
 */
private suspend fun startServer(activity: NativeActivity) {
 activity.server()
  }
