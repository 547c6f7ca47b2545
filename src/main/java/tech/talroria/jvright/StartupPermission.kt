/*
 * Declaration order matches the order in which required adds the steps.
 */
package tech.talroria.jvright

/**
 * One step of the startup permissions gate, in the order StartupPermissionPolicy asks for them.
 */
enum class StartupPermission {
    NOTIFICATIONS,
    MICROPHONE,
    CAMERA,
    BLUETOOTH,
    FULL_SCREEN_CALLS,
}
