/*
 * Builds one-line chat previews from a message's JSON, preferring the text body and otherwise
 * describing the file by content type or extension. Audio previews add a duration from durationMs,
 * formatted by clock.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

object VoiceMetadata {
    const val MAX_DURATION_MS = 24 * 60 * 60 * 1_000

    fun durationMs(file: JsonObject?): Int {
        if (file == null) return 0
        val structured = runCatching {
            file["duration_ms"]?.asLong
        }.getOrNull()
        // A duration_ms outside 1 ms to 24 hours, or one that cannot be read as a number, is
        // ignored.
        if (structured != null && structured in 1..MAX_DURATION_MS) return structured.toInt()
        // Fall back to a duration encoded in the file name, like "-1234ms."
        val legacy = Regex("-(\\d+)ms\\.")
            .find(file.s("name"))
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
        // Zero means unknown; for "voice-90500ms.webm" this yields 90500.
        return legacy?.takeIf { it in 1..MAX_DURATION_MS }?.toInt() ?: 0
    }

    fun clock(ms: Int): String {
        val total = ms.coerceAtLeast(0) / 1_000
        // Truncates to whole seconds, so 90,500 ms becomes "1:30"; negative input shows "0:00".
        return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }

    fun preview(plain: JsonObject, attachment: JsonObject?): String {
        val body = plain.s("body")
        if (body.isNotBlank()) return body
        // The message's own file object takes priority over the separate attachment.
        val file = plain["file"]?.takeIf { it.isJsonObject }?.asJsonObject ?: attachment
            ?: return "Новое сообщение"
        val contentType = file.s("type").lowercase()
        val name = file.s("name").lowercase()
        val extension = name.substringAfterLast('.', "")
        // Video types are excluded first so that a video/webm file is not shown as audio.
        if (
            !contentType.startsWith("video/")
            && (contentType.startsWith("audio/")
                || extension in setOf("m4a", "webm", "ogg", "mp3", "wav"))
        ) {
            val kind = if (name.startsWith("voice-")) {
                "Голосовое сообщение"
            } else {
                "Аудиозапись"
            }
            val duration = durationMs(file)
            return "🎤 $kind${if (duration > 0) " · ${clock(duration)}" else ""}"
        }
        if (
            contentType.startsWith("image/")
            || extension in setOf("png", "jpg", "jpeg", "webp", "gif")
        ) return "Фото"
        if (contentType.startsWith("video/") || extension in setOf("mp4", "mov", "mkv")) {
            return "Видео"
        }
        return "Вложение"
    }
}
