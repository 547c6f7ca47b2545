/*
 * Polls cloud status and usage once a second while pageVersion still equals version.
 */
package tech.talroria.jvright

import android.widget.TextView
import kotlinx.coroutines.delay

suspend fun NativeActivity.watchCloud(version: Int, cloudStatus: TextView, usage: TextView) {
    while (pageVersion == version) {
        cloudStatus.text = app.historyCloud.status
        // Sizes are divided by 1024*1024 to show megabytes, and a limit of zero or less leaves the
        // usage text empty.
        usage.text = if (app.historyCloud.limit > 0) "${app.historyCloud.used / (1024 * 1024)} МБ из ${app.historyCloud.limit / (1024 * 1024)} МБ" else ""
        delay(1000)
    }
}
