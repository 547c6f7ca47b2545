// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit"):
// participants keep the microphone, camera and screen-share switches; no media is captured.
package io.livekit.android.room.participant

import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

data class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding? = null, val simulcast: Boolean = true)

open class Participant {
    // No track can exist without WebRTC's native engine, so nothing is published or subscribed.
    val trackPublications: Map<String, TrackPublication> = emptyMap()
}

class RemoteParticipant : Participant()

class LocalParticipant : Participant() {
    var isMicrophoneEnabled = false; private set
    var isCameraEnabled = false; private set
    var isScreenShareEnabled = false; private set

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean { isMicrophoneEnabled = enabled; return true }
    suspend fun setCameraEnabled(enabled: Boolean): Boolean { isCameraEnabled = enabled; return true }
    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        require(!enabled || screenCaptureParams != null) { "Screen capture needs the media projection result" }
        isScreenShareEnabled = enabled
        return true
    }

    internal fun unpublishAll() { isMicrophoneEnabled = false; isCameraEnabled = false; isScreenShareEnabled = false }
}
