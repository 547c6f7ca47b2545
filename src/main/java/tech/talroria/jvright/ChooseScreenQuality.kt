/*
 * Toggles screen sharing for the current call: an active share is stopped, otherwise resolutions
 * allowed by billing are offered, the chosen height is stored and system capture permission is
 * requested.
 */
package tech.talroria.jvright

import android.app.AlertDialog
import android.media.projection.MediaProjectionManager

internal suspend fun NativeActivity.chooseScreenQuality() {
    val call = app.call ?: return
    if (call.room?.localParticipant?.isScreenShareEnabled == true) {
        call.stopScreen()
        return
    }
    // Without plus only one label exists, so which is always 0 and screenHeight becomes 720.
    val plus = app.api.request("/api/billing").asJsonObject.b("plus")
    val labels = if (plus) arrayOf("720p · до 60 кадров/с", "1080p · до 60 кадров/с", "2K · до 60 кадров/с")
    else arrayOf("720p · до 60 кадров/с")
    AlertDialog.Builder(this).setTitle("Демонстрация экрана").setItems(labels) { _, which ->
        screenHeight = listOf(720, 1080, 1440)[which]
        val manager = getSystemService(MediaProjectionManager::class.java)
        @Suppress("DEPRECATION") startActivityForResult(manager.createScreenCaptureIntent(), 22)
    }.show()
}
