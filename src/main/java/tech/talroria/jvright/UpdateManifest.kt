/*
 * Turns a JSON update response into a manifest and rejects it unless every field passes range and
 * format checks. On any failure parse throws rather than returning null.
 */
package tech.talroria.jvright

import com.google.gson.JsonParser
import java.net.URI

data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
) {
    companion object {
        const val ENDPOINT = "https://messenger.example/downloads/android/update.json"

        fun parse(raw: String): UpdateManifest {
            // The length is checked before parsing, so input is capped at 65,536 characters.
            require(raw.length <= 64 * 1024) { "Слишком большой ответ обновления" }
            val source = JsonParser.parseString(raw).asJsonObject
            // A missing or mistyped required key throws from the Gson accessors. The hash is
            // lowercased here, so uppercase hex still passes the check below. Notes are optional
            // and cut to 2,000 characters.
            val manifest = UpdateManifest(
                versionCode = source["version_code"].asLong,
                versionName = source["version_name"].asString,
                url = source["url"].asString,
                sha256 = source["sha256"].asString.lowercase(),
                size = source["size"].asLong,
                notes = source["notes"]?.asString.orEmpty().take(2_000),
            )
            val uri = URI(manifest.url)
            require(manifest.versionCode > 0 && manifest.versionName.length in 1..80)
            require(manifest.size in 1..500L * 1024L * 1024L)
            require(manifest.sha256.matches(Regex("[a-f0-9]{64}")))
            // Port -1 means the URI names no explicit port, so only the scheme's default port
            // passes.
            require(uri.scheme == "https" && uri.host == "messenger.example" && uri.port == -1)
            require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
            require(uri.rawPath.matches(Regex("/downloads/android/Messenger-[a-zA-Z0-9._-]+\\.apk")))
            return manifest
        }
    }
}
