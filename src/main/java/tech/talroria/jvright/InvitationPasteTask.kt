/*
 * Suspending callable that only delegates to the activity's consumeInvitation.
 */
package tech.talroria.jvright

class InvitationPasteTask(private val activity: NativeActivity) {
    suspend operator fun invoke() {
        activity.consumeInvitation()
    }
}
