/*
 * Function object that forwards every call to the activity's resumeAfterPermissions.
 */
package tech.talroria.jvright

class ResumeAfterPermissionsOnCreate(private val activity: NativeActivity) : () -> Unit {
    override fun invoke() {
        activity.resumeAfterPermissions()
    }
}
