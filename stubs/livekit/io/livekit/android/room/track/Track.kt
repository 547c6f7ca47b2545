// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit"):
// tracks without media. WebRTC's native engine can't run, so no frame or sample ever reaches a
// sink, and sinks are not kept.
package io.livekit.android.room.track

import io.livekit.android.room.track.video.VideoSinkVisibility
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.VideoSink

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }
    data class Dimensions(val width: Int, val height: Int)
}

open class AudioTrack(name: String) : Track(name) {
    fun addSink(sink: AudioTrackSink) {}
    fun removeSink(sink: AudioTrackSink) {}
}

class RemoteAudioTrack(name: String) : AudioTrack(name) {
    var volume = 1.0; private set
    /**
     * Only stores the number; the SDK sets the WebRTC track's playback volume.
     */
    fun setVolume(volume: Double) { this.volume = volume }
}

open class VideoTrack(name: String) : Track(name) {
    fun addRenderer(renderer: VideoSink) {}
    fun removeRenderer(renderer: VideoSink) {}
}

class RemoteVideoTrack(name: String) : VideoTrack(name) {
    /**
     * Visibility is ignored here, though the SDK uses it for adaptive stream.
     */
    fun addRenderer(renderer: VideoSink, visibility: VideoSinkVisibility) = addRenderer(renderer)
}

class TrackPublication(val source: Track.Source, val track: Track?, val muted: Boolean)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int, val adaptOutputToDimensions: Boolean = true)

data class LocalVideoTrackOptions(val isScreencast: Boolean = false, val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30))

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)
