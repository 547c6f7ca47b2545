/*
 * Forwards each edit of the chat input to the typing tracker, passing whether the text has
 * non-blank content and whether both the field and the window have focus.
 */
package tech.talroria.jvright

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class ChatTypingWatcher(
    private val typing: NativeChatTyping, private val editText: EditText,
    private val activity: NativeActivity
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun afterTextChanged(s: Editable?) = typing.changed(
        !s.isNullOrBlank(),
        editText.hasFocus() && activity.hasWindowFocus()
    )
}
