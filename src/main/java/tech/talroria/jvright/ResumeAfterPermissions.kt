/*
 * Function object that forwards to the activity's resumeAfterPermissions when invoked.
 */
package tech.talroria.jvright

class ResumeAfterPermissions(
    private val activity: NativeActivity
) : () -> Unit {
    override fun invoke() {
        activity.resumeAfterPermissions()
    }
}
