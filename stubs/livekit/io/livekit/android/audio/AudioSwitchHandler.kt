// A plain stand-in for LiveKit's Android SDK, which can't be had here (BUILD.md, "LiveKit"):
// the audio handler over the real com.twilio.audioswitch.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

interface AudioHandler {
    fun start()
    fun stop()
}

class AudioSwitchHandler(private val context: Context) : AudioHandler {
    private var switch: AudioSwitch? = null
    private var manageAudioFocus = true
    private var preferredDeviceList: List<Class<out AudioDevice>>? = null
    private val listeners = mutableListOf<(List<AudioDevice>, AudioDevice?) -> Unit>()

    val availableAudioDevices get() = switch?.availableAudioDevices.orEmpty()
    val selectedAudioDevice get() = switch?.selectedAudioDevice

    fun setManageAudioFocus(manage: Boolean) { manageAudioFocus = manage }

    // audioswitch 1.1.8 takes its preferred list only when built, so a running switch is rebuilt.
    fun setPreferredDeviceList(list: List<Class<out AudioDevice>>) {
        preferredDeviceList = list
        if (switch != null) { stop(); start() }
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) { listeners += listener }
    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) { listeners -= listener }

    fun selectDevice(device: AudioDevice?) { switch?.selectDevice(device) }

    override fun start() {
        if (switch != null) return
        val built = preferredDeviceList?.let { AudioSwitch(context, false, {}, it) } ?: AudioSwitch(context, false, {})
        switch = built
        built.start { devices, selected -> listeners.toList().forEach { it(devices, selected) } }
        // audioswitch always takes audio focus when activated; when another layer (Telecom) owns
        // the call's audio, the switch only follows the devices.
        if (manageAudioFocus) built.activate()
    }

    override fun stop() {
        switch?.run { deactivate(); stop() }
        switch = null
    }
}
