package tech.talroria.jvright

/**
 * What the device has and what is granted, as StartupPermissions reads it.
 */
data class StartupPermissionState(
    val sdk: Int,
    val hasCamera: Boolean,
    val hasBluetooth: Boolean,
    val notificationsReady: Boolean,
    val microphoneGranted: Boolean,
    val cameraGranted: Boolean,
    val bluetoothGranted: Boolean,
    val fullScreenReady: Boolean,
)
