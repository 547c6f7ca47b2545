/*
 * Telecom connection service that hands every create and create-failed callback to the app's
 * directTelecom. It passes true for incoming requests and false for outgoing ones.
 */
package tech.talroria.jvright

import android.os.Build
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

class DirectConnectionService : ConnectionService() {
    /**
     * Read on each access, so the application object must be a NativeApp.
     */
    private val telecom get() = (application as NativeApp).directTelecom

    override fun onCreateIncomingConnection(manager: PhoneAccountHandle?, request: ConnectionRequest): Connection =
            telecom.create(request, true)

    override fun onCreateOutgoingConnection(manager: PhoneAccountHandle?, request: ConnectionRequest): Connection =
            telecom.create(request, false)

    override fun onCreateIncomingConnectionFailed(manager: PhoneAccountHandle?, request: ConnectionRequest) =
            telecom.creationFailed(request, true)

    override fun onCreateOutgoingConnectionFailed(manager: PhoneAccountHandle?, request: ConnectionRequest) =
            telecom.creationFailed(request, false)

    /**
     * connectionServiceFocusReleased exists only from API 28, so on older releases only focusLost
     * is called.
     */
    override fun onConnectionServiceFocusLost() {
        telecom.focusLost()
        if (Build.VERSION.SDK_INT >= 28) connectionServiceFocusReleased()
    }
}
