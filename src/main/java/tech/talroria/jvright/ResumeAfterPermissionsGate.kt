/*
 * Function object that calls the activity's resumeAfterPermissions each time it is invoked.
 */
package tech.talroria.jvright

class ResumeAfterPermissionsGate(private val activity: NativeActivity) : () -> Unit {
    override fun invoke() {
        activity.resumeAfterPermissions()
    }
}
