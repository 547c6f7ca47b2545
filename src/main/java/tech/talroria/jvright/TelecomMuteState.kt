/*
 * Returns the new mute value only when it flips; the first call returns null.
 */
package tech.talroria.jvright

internal class TelecomMuteState {
    private var previous: Boolean? = null

    fun change(muted: Boolean): Boolean? {
        val changed = previous != null && previous != muted
        previous = muted
        return muted.takeIf { changed }
    }
}
