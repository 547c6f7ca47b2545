/*
 * Sets screen capture and publish defaults on the current room, then enables screen sharing with
 * the projection result. Heights other than 720 throw IllegalArgumentException unless plus allows
 * 1080 or 1440. Without a room it returns and does nothing.
 */
package tech.talroria.jvright

import android.content.Intent
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

internal suspend fun CallService.startScreenShare(height: Int, data: Intent) {
    require(height == 720 || (plus && height in listOf(1080, 1440))) { "Выберите 720p или активируйте Plus" }
    val rtc = room ?: return
    val metrics = resources.displayMetrics
    // Scales the width by the display's aspect ratio with integer division. For example, 720 on a
    // 1080×2400 display gives 720*1080/2400 = 324.
    val width = height * metrics.widthPixels / metrics.heightPixels
    rtc.setScreenShareTrackCaptureDefaults(
        LocalVideoTrackOptions(
            isScreencast = true,
            captureParams = VideoCaptureParameter(width, height, 60, false)
        )
    )
    rtc.setScreenShareTrackPublishDefaults(
        VideoTrackPublishDefaults(
            videoEncoding = VideoEncoding(
                maxBitrate = if (height >= 1080) 8_000_000 else 4_000_000,
                maxFps = 60,
            ),
            simulcast = false,
        )
    )
    // check throws IllegalStateException if enabling screen sharing returns false.
    check(
        rtc.localParticipant.setScreenShareEnabled(
            true,
            ScreenCaptureParams(data, 411, notification())
        )
    )
}
