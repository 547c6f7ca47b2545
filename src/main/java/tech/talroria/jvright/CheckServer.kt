/*
 * Suspending alias that returns whatever server() returns for the activity.
 */
package tech.talroria.jvright

internal suspend fun NativeActivity.checkServer() = server()
