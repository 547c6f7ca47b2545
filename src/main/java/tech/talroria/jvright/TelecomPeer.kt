/*
 * Parses and rebuilds SIP addresses for a peer, accepting only 32-character lowercase hex
 * identifiers.
 */
package tech.talroria.jvright

data class TelecomPeer(
    val account: String,
    val peer: String,
) {
    val address: String
        get() = "sip:$peer@messenger.example"

    companion object {
        private val accountPattern = Regex("[a-f0-9]{32}")
        private val addressPattern = Regex("sip:([a-f0-9]{32})@messenger\\.example")

        fun fromAddress(account: String?, value: String?): TelecomPeer? {
            if (account == null || !accountPattern.matches(account)) return null
            val peer = addressPattern.matchEntire(value ?: return null)?.groupValues?.get(1) ?: return null
            // A peer equal to the account yields null, as does any null or non-matching input
            // above.
            return if (peer == account) null else TelecomPeer(account, peer)
        }
    }
}
