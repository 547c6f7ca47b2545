/*
 * Watches the birthdate field and, on each edit, shows the guardian checkbox only for ages 14 to
 * 17 and resets both checkboxes and the form error.
 */
package tech.talroria.jvright

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox

import java.time.LocalDate
import java.time.Period

internal class BirthdateWatcher(
    private val guardian: CheckBox,
    private val agree: CheckBox,
    private val form: NativeAuthView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Age is whole years; text that LocalDate.parse rejects gives null, and null is outside
        // 14..17, so the box is hidden.
        val age = runCatching { Period.between(LocalDate.parse(s), LocalDate.now()).years }.getOrNull()
        guardian.visibility = if (age in 14..17) View.VISIBLE else View.GONE
        // Both boxes are unchecked on any change so consent never carries over to another date.
        guardian.isChecked = false
        agree.isChecked = false
        form.error.text = ""
    }
    override fun afterTextChanged(s: Editable) = Unit
}
