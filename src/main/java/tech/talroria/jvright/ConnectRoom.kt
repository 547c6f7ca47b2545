/*
 * Connects with the url and token from access, then enables the microphone and, when video is
 * requested and camera permission is granted, the camera.
 */
package tech.talroria.jvright

import android.Manifest
import android.content.pm.PackageManager

import com.google.gson.JsonObject

import io.livekit.android.room.Room

internal suspend fun Room.connectRoom(access: JsonObject, videoRequested: Boolean, service: CallService) {
    connect(access.s("url"), access.s("token"))
    // check throws if the enable call returns false, which aborts the connect.
    check(localParticipant.setMicrophoneEnabled(true))
    if (videoRequested && service.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        check(localParticipant.setCameraEnabled(true))
    }
}
