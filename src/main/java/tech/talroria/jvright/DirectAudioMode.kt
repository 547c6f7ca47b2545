/*
 * Chooses the call audio route through the LiveKit audio switch and keeps a proximity wake lock in
 * step with it. mode sets the starting route, toggleSpeaker flips it, and both go through
 * applyRoute. The device listener and applyRoute both call updateProximity, which holds the lock
 * only while an audio-only call plays on the earpiece. close detaches the listener and drops the
 * lock, after which the lock is never reacquired.
 */
package tech.talroria.jvright

import android.content.Context
import android.os.PowerManager

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.audio.AudioSwitchHandler

class DirectAudioMode(context: Context, private val audio: AudioSwitchHandler) {
    private val power = context.getSystemService(PowerManager::class.java)
    private var proximity: PowerManager.WakeLock? = null
    private var closed = false
    private val listener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, _ -> updateProximity() }

    var audioOnly = true; private set
    var speaker = false; private set
    val earpieceAvailable get() = audio.availableAudioDevices.any { it is AudioDevice.Earpiece }
    val externalDevice get() = audio.selectedAudioDevice is AudioDevice.BluetoothHeadset || audio.selectedAudioDevice is AudioDevice.WiredHeadset
    val atEar get() = audioOnly && audio.selectedAudioDevice is AudioDevice.Earpiece

    init {
        audio.registerAudioDeviceChangeListener(listener)
    }

    fun mode(video: Boolean) {
        audioOnly = !video
        speaker = video
        applyRoute()
    }

    fun toggleSpeaker() {
        // Ignored in video calls, while a headset is selected, or with no earpiece, so speaker
        // stays unchanged in those cases.
        if (!audioOnly || externalDevice || !earpieceAvailable) return
        speaker = !speaker
        applyRoute()
    }

    private fun applyRoute() {
        // Clearing the manual choice lets the preferred list decide; headsets always rank first,
        // and speaker decides whether speakerphone or earpiece comes next.
        audio.selectDevice(null)
        audio.setPreferredDeviceList(buildList {
            addAll(listOf(AudioDevice.BluetoothHeadset::class.java, AudioDevice.WiredHeadset::class.java))
            if (speaker) addAll(listOf(AudioDevice.Speakerphone::class.java, AudioDevice.Earpiece::class.java))
            else addAll(listOf(AudioDevice.Earpiece::class.java, AudioDevice.Speakerphone::class.java))
        })
        updateProximity()
    }

    fun updateProximity() {
        if (closed || !atEar || !power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            if (proximity?.isHeld == true) proximity?.release()
            return
        }
        // Created once and not reference-counted, so repeated acquire calls do not stack and one
        // release frees it; the timeout is 7,200,000 ms, two hours.
        val lock = proximity ?: power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "JVRight:direct-proximity").also {
            it.setReferenceCounted(false)
            proximity = it
        }
        if (!lock.isHeld) lock.acquire(2 * 60 * 60 * 1000L)
    }

    fun close() {
        closed = true
        audio.unregisterAudioDeviceChangeListener(listener)
        if (proximity?.isHeld == true) proximity?.release()
        proximity = null
    }
}
