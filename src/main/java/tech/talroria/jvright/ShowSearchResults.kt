/*
 * Searches people by the query and rebuilds the list; each row offers an add button and long-press
 * actions.
 */
package tech.talroria.jvright

import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout

internal suspend fun NativeActivity.showSearchResults(query: EditText, out: LinearLayout) {
    // The query is URL-encoded so spaces or ampersands can't break the parameter.
    val people = app.api.request("/api/people?q=${Uri.encode(query.text.toString())}").asJsonArray
    // Cleared only after the request succeeds, so a failed search keeps old results.
    out.removeAllViews()
    if (people.size() == 0) label("Никого не найдено", 13f, out, muted)
    people.forEach {
        val person = it.asJsonObject
        val row = ui.item(person.s("display_name"), "@${person.s("username")}", person.s("display_name")) {}
        row.addView(ui.icon("Добавить ${person.s("display_name")}", R.drawable.ic_native_plus, 40, ui.rose) { launch { sendFriendRequest(person) } })
        out.addView(row)
        row.setOnLongClickListener { personActions(person.s("id"), person.s("display_name")); true }
    }
}
