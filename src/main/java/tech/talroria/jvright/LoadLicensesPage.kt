/*
 * Reads notices on the IO dispatcher, then shows them as selectable text on a licenses page.
 */
package tech.talroria.jvright

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeActivity.loadLicensesPage() {
    val text = withContext(Dispatchers.IO) { readThirdPartyNotices() }
    page("Лицензии", "licenses")
    label(text, 13f).setTextIsSelectable(true)
}
