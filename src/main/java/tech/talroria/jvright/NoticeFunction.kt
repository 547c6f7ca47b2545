package tech.talroria.jvright

// Callback handed to the updater so it can show notices in the activity
internal fun NativeActivity.noticeFunction(): (String) -> Unit = this::notice
