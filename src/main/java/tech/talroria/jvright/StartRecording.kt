package tech.talroria.jvright

import kotlin.jvm.internal.Ref

internal suspend fun startRecording(activity: NativeActivity, service: CallService, plus: Boolean, choice: Ref.IntRef) {
    // Recording is requested only while this service is still the app's current call. Otherwise
    // this throws.
    if (activity.app.call === service) {
        // 1080 only for plus with the first choice; everything else gets 720.
        service.recording.request(if (plus && choice.element == 0) 1080 else 720)
    } else error("Звонок завершён")
}
