// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit").
package io.livekit.android.e2ee

/**
 * Never read by this stub's Room, so nothing is encrypted, unlike the SDK.
 */
class E2EEOptions(val sharedKey: String)
