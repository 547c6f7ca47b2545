/*
 * Reads a JSON snapshot of chat activity: who is typing and when each reader last saw the chat.
 * With an empty snapshot both methods return an empty label or zero.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

class ChatActivityState(private val value: JsonObject = obj()) {
    /**
     * An entry counts if expires_at minus server_time exceeds elapsedMs, in the same units. For
     * example, with server_time 1000 and expires_at 4000, the entry shows at elapsedMs 2500 but
     * not at 3000. A missing server_time gives "".
     */
    fun typingLabel(elapsedMs: Long = 0L): String {
        val now = value.get("server_time")?.asLong ?: return ""
        val names = value.getAsJsonArray("typing")?.mapNotNull { raw ->
            val item = raw.asJsonObject
            val expires = item.get("expires_at")?.asLong ?: 0L
            val name = item.s("display_name")
            name.takeIf {
                it.isNotBlank() && expires - now > elapsedMs.coerceAtLeast(0L)
            }
        } ?: emptyList()
        return when (names.size) {
            0 -> ""
            1 -> "${names[0]} печатает…"
            2 -> "${names[0]} и ${names[1]} печатают…"
            else -> "${names[0]} и ещё ${names.size - 1} печатают…"
        }
    }

    /**
     * Counts readers whose seen_at is at or after createdAt, limited to recipients when that set
     * is given; a non-positive createdAt yields 0.
     */
    fun readCount(createdAt: Long, recipients: Set<String>? = null): Int {
        if (createdAt <= 0) return 0
        return value.getAsJsonArray("readers")?.count { raw ->
            (recipients == null || raw.asJsonObject.s("user_id") in recipients) &&
                (raw.asJsonObject.get("seen_at")?.asLong ?: 0L) >= createdAt
        } ?: 0
    }

    companion object {
        /**
         * The last bottom must be below scrollY and at most 2 px past the viewport's bottom edge.
         * For example, with scrollY 100 and a height of 500 it must fall in the range from just
         * over 100 up to 602.
         */
        fun canMarkRead(
            foreground: Boolean,
            focused: Boolean,
            activeChat: Boolean,
            viewportHeight: Int,
            lastBottom: Int,
            scrollY: Int,
        ): Boolean =
            foreground && focused && activeChat && viewportHeight > 0 &&
                lastBottom > scrollY && lastBottom <= scrollY + viewportHeight + 2
    }
}
