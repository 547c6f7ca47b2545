// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit").
package io.livekit.android.room.track.screencapture

import android.app.Notification
import android.content.Intent

class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent, val notificationId: Int? = null, val notification: Notification? = null)
