package tech.talroria.jvright

/**
 * Same call as ResumeAfterPermissionsOnCreate: resumeAfterPermissions on the given activity.
 */
class ResumeAfterPermissionsGate(private val receiver: NativeActivity) : () -> Unit {
    override fun invoke() {
        receiver.resumeAfterPermissions()
    }
}
