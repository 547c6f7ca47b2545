// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit"):
// rooms of this process meet by URL and the room named in the access token, in place of a LiveKit
// server; each member sees the others and subscribes to their tracks, which carry no media.
package io.livekit.android.room

import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.yield
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

/** The connected rooms by URL and room name. */
private val members = HashMap<String, MutableList<Room>>()

class Room(val options: RoomOptions, val audioHandler: AudioHandler) : EventListenable<RoomEvent> {
    override val events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<String, RemoteParticipant>()
    val remoteParticipants: Map<String, RemoteParticipant> get() = remotes
    private var joined: String? = null
    var screenShareCapture = LocalVideoTrackOptions(isScreencast = true); private set
    var screenSharePublish = VideoTrackPublishDefaults(); private set

    suspend fun connect(url: String, token: String) {
        require(url.startsWith("wss://")) { "Invalid LiveKit URL: $url" }
        require(token.isNotBlank()) { "Missing access token" }
        // The token's claims (a JWT's middle part) name the participant and the room.
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }.getOrNull()
        val name = claims?.optJSONObject("video")?.optString("room").orEmpty()
        require(name.isNotEmpty()) { "Invalid access token" }
        // Joining suspends, as the real SDK's signalling does, so watchers launched beside it subscribe first.
        yield()
        delay(joinDelay)
        audioHandler.start()
        localParticipant.identity = claims!!.optString("sub")
        synchronized(members) {
            val others = members.getOrPut("$url/$name") { mutableListOf() }.also { joined = "$url/$name" }
            events.tryEmit(RoomEvent.Connected(this))
            others.forEach { other -> arrived(other, false); other.arrived(this, true) }
            others += this
        }
    }

    /** Another member becomes a remote participant here, with its tracks subscribed. */
    private fun arrived(other: Room, announce: Boolean) {
        val remote = RemoteParticipant(other.localParticipant.identity).also { remotes[it.identity] = it }
        if (announce) events.tryEmit(RoomEvent.ParticipantConnected(this, remote))
        other.localParticipant.trackPublications.forEach { (sid, publication) -> subscribe(remote, sid, publication.source) }
    }

    private fun subscribe(remote: RemoteParticipant, sid: String, source: Track.Source) {
        val track = if (source == Track.Source.MICROPHONE) RemoteAudioTrack(sid) else RemoteVideoTrack(sid)
        // Publications here are always unmuted and no mute state passes between rooms, unlike the
        // SDK.
        remote.publications[sid] = TrackPublication(source, track, false)
        events.tryEmit(RoomEvent.TrackSubscribed(this, track, remote))
    }

    /** Publishes or unpublishes the local participant's track of this source. */
    internal fun publish(source: Track.Source, enabled: Boolean): Boolean = synchronized(members) {
        val local = localParticipant
        val sid = "${local.identity}:$source"
        if (enabled == (sid in local.publications)) return true
        if (enabled) local.publications[sid] = TrackPublication(source, if (source == Track.Source.MICROPHONE) AudioTrack(sid) else VideoTrack(sid), false)
        else local.publications -= sid
        others().forEach { other ->
            val remote = other.remotes[local.identity] ?: return@forEach
            if (enabled) other.subscribe(remote, sid, source) else remote.publications -= sid
        }
        true
    }

    private fun others() = joined?.let { members[it] }.orEmpty().filter { it !== this }

    // The real SDK hands the renderer the room's EGL context; without WebRTC's engine no frame
    // ever reaches it, so there is nothing to set up.
    fun initVideoRenderer(renderer: SurfaceViewRenderer) {}

    fun setScreenShareTrackCaptureDefaults(options: LocalVideoTrackOptions) { screenShareCapture = options }
    fun setScreenShareTrackPublishDefaults(defaults: VideoTrackPublishDefaults) { screenSharePublish = defaults }

    fun disconnect() {
        val key = joined ?: return
        synchronized(members) {
            joined = null
            members[key]?.remove(this)
            members[key].orEmpty().forEach { other ->
                other.remotes.remove(localParticipant.identity)?.let { other.events.tryEmit(RoomEvent.ParticipantDisconnected(other, it)) }
            }
            localParticipant.publications.clear()
            remotes.clear()
        }
        audioHandler.stop()
        events.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() = disconnect()

    companion object {
        /** How long a join waits for the signalling's answer; a test sets a slow network's. */
        var joinDelay = 0L
    }
}
