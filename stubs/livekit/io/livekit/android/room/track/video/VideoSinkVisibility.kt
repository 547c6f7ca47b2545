// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit").
package io.livekit.android.room.track.video

import io.livekit.android.room.track.Track

abstract class VideoSinkVisibility {
    abstract fun isVisible(): Boolean
    abstract fun size(): Track.Dimensions
}
