/*
 * Holds an account id and a message id for a pushed message and builds its server path. parse is
 * the checking entry point; the constructor itself accepts any strings.
 */
package tech.talroria.jvright

/** One pushed message of one account; path is where the server describes it. */
data class PushRoute(val account: String, val message: String) {
    val path: String
        get() = "/api/push/messages/$message"

    companion object {
        private val idPattern = Regex("[a-f0-9]{32}")

        fun validId(value: String) = idPattern.matches(value)

        /**
         * Null unless both ids are 32 lowercase hex characters.
         */
        fun parse(account: String?, message: String?) = if (
            account != null && message != null && validId(account) && validId(message)
        ) PushRoute(account, message) else null
    }
}
