/*
 * Holds an incoming call's account and call ids. It is created only when both ids are non-null and
 * pass PushRoute.validId.
 */
package tech.talroria.jvright

data class IncomingCallRoute(val account: String, val call: String) {
    val tag: String
        get() = "incoming:" + account + ":" + call

    companion object {
        fun parse(account: String?, call: String?) = if (
            account != null && call != null &&
            PushRoute.validId(account) && PushRoute.validId(call)
        ) IncomingCallRoute(account, call) else null
    }
}
