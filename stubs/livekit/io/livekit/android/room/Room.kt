// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit"):
// a room that no one else joins, since no LiveKit server can be reached.
package io.livekit.android.room

import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.yield
import livekit.org.webrtc.SurfaceViewRenderer

class Room(val options: RoomOptions, val audioHandler: AudioHandler) : EventListenable<RoomEvent> {
    override val events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val localParticipant = LocalParticipant()
    val remoteParticipants: Map<String, RemoteParticipant> = emptyMap()
    private var connected = false
    var screenShareCapture = LocalVideoTrackOptions(isScreencast = true); private set
    var screenSharePublish = VideoTrackPublishDefaults(); private set

    suspend fun connect(url: String, token: String) {
        require(url.startsWith("wss://")) { "Invalid LiveKit URL: $url" }
        require(token.isNotBlank()) { "Missing access token" }
        // Joining suspends, as the real SDK's signalling does, so watchers launched beside it subscribe first.
        yield()
        audioHandler.start()
        connected = true
        events.emit(RoomEvent.Connected(this))
    }

    // The real SDK hands the renderer the room's EGL context; without WebRTC's engine no frame
    // ever reaches it, so there is nothing to set up.
    fun initVideoRenderer(renderer: SurfaceViewRenderer) {}

    fun setScreenShareTrackCaptureDefaults(options: LocalVideoTrackOptions) { screenShareCapture = options }
    fun setScreenShareTrackPublishDefaults(defaults: VideoTrackPublishDefaults) { screenSharePublish = defaults }

    fun disconnect() {
        if (!connected) return
        connected = false
        localParticipant.unpublishAll()
        audioHandler.stop()
        events.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() = disconnect()
}
