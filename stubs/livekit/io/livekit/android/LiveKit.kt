// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit"):
// only the members the app calls; WebRTC's native engine is never started.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room

/**
 * The stub Room never reads adaptiveStream or dynacast, unlike the SDK.
 */
data class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false, val e2eeOptions: E2EEOptions? = null)

object LiveKit {
    // The real SDK loads WebRTC's native engine here; the stand-in has nothing to load.
    fun init(appContext: Context) {}

    fun create(appContext: Context, options: RoomOptions = RoomOptions()) = Room(options, AudioSwitchHandler(appContext.applicationContext))
}
