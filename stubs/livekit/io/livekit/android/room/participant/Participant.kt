// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit"):
// participants publish microphone, camera and screen-share tracks to the others in their room;
// no media is captured.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

data class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding? = null, val simulcast: Boolean = true)

open class Participant(identity: String) {
    var identity = identity; internal set
    internal val publications = LinkedHashMap<String, TrackPublication>()
    val trackPublications: Map<String, TrackPublication> get() = publications
}

class RemoteParticipant internal constructor(identity: String) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant("") {
    val isMicrophoneEnabled get() = publishes(Track.Source.MICROPHONE)
    val isCameraEnabled get() = publishes(Track.Source.CAMERA)
    val isScreenShareEnabled get() = publishes(Track.Source.SCREEN_SHARE)

    /**
     * Always true here, with no capture and no permission needed; the SDK records from the device
     * and needs its permissions.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = room.publish(Track.Source.MICROPHONE, enabled)
    suspend fun setCameraEnabled(enabled: Boolean): Boolean = room.publish(Track.Source.CAMERA, enabled)
    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        require(!enabled || screenCaptureParams != null) { "Screen capture needs the media projection result" }
        return room.publish(Track.Source.SCREEN_SHARE, enabled)
    }

    private fun publishes(source: Track.Source) = publications.values.any { it.source == source }
}
