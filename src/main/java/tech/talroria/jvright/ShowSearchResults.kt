package tech.talroria.jvright

import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout

internal suspend fun NativeActivity.showSearchResults(s: EditText, out: LinearLayout) {
    // The query is URI-encoded so spaces, '&' or '#' cannot break the URL.
    val data = app.api.request("/api/people?q=${Uri.encode(s.text.toString())}").asJsonArray
    out.removeAllViews()
    if (data.size() == 0) label("Никого не найдено", 13f, out, muted)
    data.forEach {
        val p = it.asJsonObject
        val row = ui.item(p.s("display_name"), "@${p.s("username")}", p.s("display_name")) {}
        row.addView(ui.icon("Добавить ${p.s("display_name")}", R.drawable.ic_native_plus, 40, ui.rose) { launch { sendFriendRequest(p) } })
        out.addView(row)
        // Returning true consumes the long press, so a normal click does not also fire.
        row.setOnLongClickListener { personActions(p.s("id"), p.s("display_name")); true }
    }
}
