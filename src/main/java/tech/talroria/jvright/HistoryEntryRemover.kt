/*
 * Removes the row's entry from the current uid's history on the IO dispatcher.
 */
package tech.talroria.jvright

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

internal suspend fun removeHistoryEntry(
    activity: NativeActivity,
    row: ChatRow,
    last: Ref.ObjectRef<String>
) {
    withContext(Dispatchers.IO) {
        activity.app.history.remove(activity.app.uid(), row.id)
    }
    // The caller's last value is cleared only after the removal has returned.
    last.element = ""
}
