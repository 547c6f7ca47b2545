/*
 * Turns a StartupPermissionState into the permission steps to show. required lists the steps that
 * apply to the device, in fixed order. missing keeps only those whose state flag is still false.
 */
package tech.talroria.jvright

/**
 * The steps the gate asks for, in order, and which of them are still missing.
 */
object StartupPermissionPolicy {
    fun required(state: StartupPermissionState): List<StartupPermission> =
        buildList {
            add(StartupPermission.NOTIFICATIONS)
            add(StartupPermission.MICROPHONE)
            if (state.hasCamera) add(StartupPermission.CAMERA)
            // Bluetooth is asked for only with Bluetooth hardware on API 31 and up; full-screen
            // calls only from API 34.
            if (state.hasBluetooth && state.sdk >= 31) add(StartupPermission.BLUETOOTH)
            if (state.sdk >= 34) add(StartupPermission.FULL_SCREEN_CALLS)
        }

    fun missing(state: StartupPermissionState): List<StartupPermission> =
        required(state).filterNot {
            // The when covers every enum value with no else, so adding a step fails to compile
            // until a branch is added here.
            when (it) {
                StartupPermission.NOTIFICATIONS -> state.notificationsReady
                StartupPermission.MICROPHONE -> state.microphoneGranted
                StartupPermission.CAMERA -> state.cameraGranted
                StartupPermission.BLUETOOTH -> state.bluetoothGranted
                StartupPermission.FULL_SCREEN_CALLS -> state.fullScreenReady
            }
        }
}
