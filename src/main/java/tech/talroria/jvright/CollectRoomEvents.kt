/*
 * Reacts to each event of a LiveKit room for the life of a call by updating state held on
 * CallService and reposting its notification. Every event bumps revision, including events the
 * when ignores. A Reconnecting event starts a one-minute timer that ends the call unless
 * Reconnected cancels it first. Connected records the start time.
 */
package tech.talroria.jvright

import android.app.NotificationManager

import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun Room.collectRoomEvents(service: CallService) {
    events.collect { event ->
        service.revision += 1
        when (event) {
            is RoomEvent.TrackSubscribed -> (event.track as? RemoteAudioTrack)?.setVolume(if (service.app.speakersMuted) 0.0 else 1.0)
            is RoomEvent.ParticipantConnected, is RoomEvent.ParticipantDisconnected -> service.recording.rosterChanged()
            is RoomEvent.Reconnecting -> {
                service.status = "Переподключение…"
                // Cancelling any earlier timer first means repeated Reconnecting events leave only
                // one pending end.
                service.retryJob?.cancel()
                service.retryJob = service.scope.launch { delay(60_000); service.end("Не удалось восстановить соединение за минуту") }
            }
            is RoomEvent.Reconnected -> {
                service.retryJob?.cancel()
                service.refreshSpeakerPlayback()
                service.status = "В разговоре · защищено"
            }
            is RoomEvent.Connected -> {
                // Direct calls also mark the telecom call active.
                if (service.kind == "direct") service.app.directTelecom.active(service.target)
                service.connectedAt = System.currentTimeMillis()
                service.status = "В разговоре · защищено"
            }
            is RoomEvent.Disconnected -> if (!service.closing) service.end(event.error?.message ?: "Соединение завершено")
            else -> Unit
        }
        // This is skipped once closing is set, so ending the call stops the notification from
        // being reposted.
        if (!service.closing) {
            val manager = service.getSystemService(NotificationManager::class.java)
            // Reusing one id replaces the earlier notification instead of adding another.
            manager.notify(410, service.notification())
        }
    }
}
