package tech.talroria.jvright

// Forwards device-link messages to the activity's notice.
internal class DeviceLinkNotice(
        private val activity: NativeActivity
) : (String) -> Unit {
    /**
     * Lets device-link code take notice as a plain function value.
     */
    override fun invoke(text: String) {
        activity.notice(text)
    }
}
