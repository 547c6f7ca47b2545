package tech.talroria.jvright

// Re-runs bootstrap with its defaults from the device-link flow.
internal suspend fun NativeActivity.deviceLinkBootstrap() = bootstrap()
