/*
 * Hides the given view while the watched text is null or empty and shows it otherwise.
 */
package tech.talroria.jvright

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class VisibilityTextWatcher(private val view: TextView) : TextWatcher {
    /**
     * Only onTextChanged acts, because the interface requires all three callbacks.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // GONE also frees the view's layout space, so clearing the text removes it and typing one
        // character brings it back.
        view.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun afterTextChanged(s: Editable?) { }
}
