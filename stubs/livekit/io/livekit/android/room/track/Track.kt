// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit"):
// tracks wrap the real livekit.org.webrtc tracks and hand sinks to them.
package io.livekit.android.room.track

import io.livekit.android.room.track.video.VideoSinkVisibility
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.VideoSink

abstract class Track(val name: String, open val rtcTrack: MediaStreamTrack) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }
    data class Dimensions(val width: Int, val height: Int)
}

open class AudioTrack(name: String, override val rtcTrack: livekit.org.webrtc.AudioTrack) : Track(name, rtcTrack) {
    fun addSink(sink: AudioTrackSink) = rtcTrack.addSink(sink)
    fun removeSink(sink: AudioTrackSink) = rtcTrack.removeSink(sink)
}

class RemoteAudioTrack(name: String, rtcTrack: livekit.org.webrtc.AudioTrack) : AudioTrack(name, rtcTrack) {
    fun setVolume(volume: Double) = rtcTrack.setVolume(volume)
}

open class VideoTrack(name: String, override val rtcTrack: livekit.org.webrtc.VideoTrack) : Track(name, rtcTrack) {
    fun addRenderer(renderer: VideoSink) = rtcTrack.addSink(renderer)
    fun removeRenderer(renderer: VideoSink) = rtcTrack.removeSink(renderer)
}

class RemoteVideoTrack(name: String, rtcTrack: livekit.org.webrtc.VideoTrack) : VideoTrack(name, rtcTrack) {
    // Visibility drives adaptive stream on a LiveKit server; here the renderer simply gets every frame.
    fun addRenderer(renderer: VideoSink, visibility: VideoSinkVisibility) = addRenderer(renderer)
}

class TrackPublication(val source: Track.Source, val track: Track?, val muted: Boolean)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int, val adaptOutputToDimensions: Boolean = true)

data class LocalVideoTrackOptions(val isScreencast: Boolean = false, val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30))

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)
