/*
 * Bridges polled call JSON to Android Telecom. observe reports a new ringing call once and records
 * it in pending. When Telecom asks for the connection through DirectConnectionService, create
 * takes the pending entry and builds a DirectConnection, which stays in connections until ended
 * removes it. active, focusLost and the connection's own callbacks move that connection between
 * ringing, active, held and disconnected, and forward mute and ending to app.call.
 */
package tech.talroria.jvright

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * Reports direct calls to Android Telecom through a self-managed phone account and
 * DirectConnectionService. Every Telecom call is wrapped, so without Telecom the app's own call
 * flow goes on unchanged.
 */
internal class DirectTelecom(private val app: NativeApp) {
    /**
     * A single fixed id, so every call uses the same self-managed phone account.
     */
    private val handle by lazy { PhoneAccountHandle(ComponentName(app, DirectConnectionService::class.java), "direct") }
    /**
     * Registration happens on the first report, and only once per instance. A failed registration
     * leaves this false, so the next report tries again.
     */
    private var registered = false
    /** Calls already reported, so a call polled again is not reported twice. */
    private val reported = mutableSetOf<String>()
    /** Reported calls whose connection Telecom has not asked for yet: call id to account. */
    private val pending = mutableMapOf<String, String>()
    private val connections = mutableMapOf<String, DirectConnection>()

    /** Takes every polled or created call JSON: a new ringing call is reported, an ended one ended. */
    fun observe(account: String, call: JsonObject) {
        val id = call.s("id")
        // Ids rejected by PushRoute.validId never reach the sets or the Telecom extras.
        if (!PushRoute.validId(id)) return
        // reported.add returns false for an id already seen, so repeated polls of a ringing call
        // report it only once. An ended call with no reason ends as "ended", which maps to
        // DisconnectCause.LOCAL.
        when (call.s("state")) {
            "ringing" -> if (reported.add(id)) report(account, call)
            "ended" -> ended(id, call.s("reason").ifEmpty { "ended" })
        }
    }

    private fun report(account: String, call: JsonObject) {
        val id = call.s("id")
        // A call without a peer object is not reported, but its id stays in reported.
        val peer = call.getAsJsonObject("peer") ?: return
        // TelecomPeer builds the address from the account and peer id. create parses it back with
        // TelecomPeer.fromAddress.
        val address = Uri.parse(TelecomPeer(account, peer.s("id")).address)
        // These extras carry call_id and name, which data() reads back when Telecom asks for the
        // connection.
        val data = Bundle().apply {
            putString("call_id", id)
            putString("name", peer.s("display_name"))
        }
        val video = if (call.b("video")) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
        // Stored before the Telecom request so create can find the account. A request that throws
        // removes the entry again.
        pending[id] = account
        runCatching {
            val telecom = app.getSystemService(TelecomManager::class.java)
            if (!registered) {
                telecom.registerPhoneAccount(PhoneAccount.builder(handle, "JVRight")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED or PhoneAccount.CAPABILITY_VIDEO_CALLING or PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING)
                    .setSupportedUriSchemes(listOf(PhoneAccount.SCHEME_SIP))
                    .build())
                registered = true
            }
            // Incoming calls go through addNewIncomingCall and outgoing ones through placeCall.
            // Both carry the handle, so Telecom routes them to this account.
            if (call.b("incoming")) telecom.addNewIncomingCall(handle, Bundle(data).apply {
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address)
                putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, video)
                putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, data)
            }) else telecom.placeCall(address, Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, video)
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, data)
            })
        }.onFailure { pending.remove(id) }
    }

    /** The call data, at the top of the request's extras or in the bundle it was sent in. */
    private fun data(request: ConnectionRequest, incoming: Boolean): Bundle? {
        val extras = request.extras ?: return null
        if (extras.getString("call_id") != null) return extras
        return extras.getBundle(if (incoming) TelecomManager.EXTRA_INCOMING_CALL_EXTRAS else TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
    }

    fun create(request: ConnectionRequest, incoming: Boolean): Connection {
        val data = data(request, incoming)
        val id = data?.getString("call_id").orEmpty()
        // Removing the entry means a second request for the same id finds no account and gets a
        // failed connection.
        val account = pending.remove(id)
        val peer = TelecomPeer.fromAddress(account, request.address?.toString())
        // A call that ended before Telecom asked for it, or one this app did not report, fails.
        if (account == null || peer == null) return Connection.createFailedConnection(DisconnectCause(DisconnectCause.CANCELED))
        return DirectConnection(id, account, incoming).apply {
            connectionProperties = Connection.PROPERTY_SELF_MANAGED
            connectionCapabilities = Connection.CAPABILITY_MUTE or Connection.CAPABILITY_HOLD or Connection.CAPABILITY_SUPPORT_HOLD
            audioModeIsVoip = true
            setAddress(Uri.parse(peer.address), TelecomManager.PRESENTATION_ALLOWED)
            setCallerDisplayName(data?.getString("name"), TelecomManager.PRESENTATION_ALLOWED)
            videoState = request.videoState
            // A new connection starts out ringing or dialing. active moves it on once the room
            // connects.
            if (incoming) setRinging() else setDialing()
            connections[id] = this
        }
    }

    fun creationFailed(request: ConnectionRequest, incoming: Boolean) {
        // Clearing the pending entry makes a later create for this id fail.
        pending.remove(data(request, incoming)?.getString("call_id").orEmpty())
    }

    /** The call's room is connected. */
    fun active(callId: String) {
        connections[callId]?.let { runCatching { it.setActive() } }
    }

    /**
     * Clears both pending and live state. Without a live connection nothing is sent to Telecom.
     * Known reasons map to their causes (for example, declined maps to REJECTED), and any other
     * reason maps to REMOTE.
     */
    fun ended(callId: String, reason: String = "ended") {
        pending.remove(callId)
        val connection = connections.remove(callId) ?: return
        val cause = when (reason) {
            "declined" -> DisconnectCause.REJECTED
            "cancelled" -> DisconnectCause.CANCELED
            "missed" -> DisconnectCause.MISSED
            "ended" -> DisconnectCause.LOCAL
            else -> DisconnectCause.REMOTE
        }
        // Wrapped so that a connection Telecom has already torn down does not throw out of ended.
        runCatching {
            connection.setDisconnected(DisconnectCause(cause))
            connection.destroy()
        }
    }

    /** True when Telecom holds a connection for the call, and so its audio focus. */
    fun manages(callId: String) = callId in connections

    /** Another app's call took the focus: our calls go on hold with the microphone off. */
    fun focusLost() {
        connections.values.forEach { runCatching { it.setOnHold() } }
        // The app's own call is muted too, so the microphone is off while the connections are
        // held.
        app.call?.setSystemMuted(true)
    }

    private inner class DirectConnection(
        private val id: String,
        private val account: String,
        private val incoming: Boolean,
    ) : Connection() {
        /**
         * mute.change filters the mute state Telecom reports. Only a non-null result is passed on
         * to the call.
         */
        private val mute = TelecomMuteState()

        @Deprecated("Still the callback Telecom uses below API 34")
        override fun onCallAudioStateChanged(state: CallAudioState) {
            mute.change(state.isMuted)?.let { app.call?.setSystemMuted(it) }
        }

        /** Answered from the system (a headset, a watch): the activity accepts the call. */
        override fun onAnswer() {
            runCatching {
                // With accept set to true, the activity accepts the call at once. NEW_TASK is
                // needed because this starts from the application context.
                app.startActivity(app.incomingCalls.open(IncomingCallRoute(account, id), true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        override fun onReject() {
            // The decline reaches the server through a worker tagged with the account, so it runs
            // outside this callback.
            app.messageNotices.enqueue(IncomingCallWorker::class.java, account, "call" to id, "decline" to true)
            ended(id, "declined")
        }

        override fun onDisconnect() {
            val call = app.call
            // If the app's active call is this one, it ends normally. Otherwise the server is told
            // directly: declined for an incoming call, cancelled for an outgoing one. Failures are
            // ignored.
            if (call != null && call.target == id) call.end("Звонок завершён") else app.scope.launch {
                runCatching {
                    NativeApi(app.store, account).request("/api/calls/$id/end", obj("reason" to if (incoming) "declined" else "cancelled"))
                }
            }
            // Disconnects with DisconnectCause.LOCAL and drops the connection from connections.
            ended(id, "ended")
        }

        override fun onHold() {
            // A hold asked by Telecom marks the connection held and mutes the room. onUnhold
            // reverses both.
            setOnHold()
            app.call?.setSystemMuted(true)
        }

        override fun onUnhold() {
            setActive()
            app.call?.setSystemMuted(false)
        }
    }
}
