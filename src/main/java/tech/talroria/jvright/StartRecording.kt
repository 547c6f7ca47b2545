/*
 * Starts recording only while service is still the app's active call, at 1080 when plus is set and
 * choice is 0, otherwise at 720.
 */
package tech.talroria.jvright

internal suspend fun startRecording(activity: NativeActivity, service: CallService, plus: Boolean, choice: Int) {
    if (activity.app.call === service) {
        service.recording.request(if (plus && choice == 0) 1080 else 720)
    } else error("Звонок завершён")
}
