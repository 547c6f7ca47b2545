package tech.talroria.jvright

import java.net.URI

object AppLinks {
    const val LEGACY = "https://legacy.example"
    // Only plain https links to the known hosts on the default port, without user info, are trusted
    fun trusted(value: String) = runCatching {
        // A malformed string throws here and yields false through getOrDefault.
        val uri = URI(value)
        // URI reports port -1 when no port is given.
        uri.scheme == "https" && uri.host in setOf("primary.example", LEGACY.substringAfter("://")) && uri.port in setOf(-1, 443) && uri.rawUserInfo == null
    }.getOrDefault(false)
}
