package tech.talroria.jvright

import android.widget.CheckBox
import android.widget.EditText
import com.google.gson.JsonObject

/**
 * The legal consent the server checks: birth date (yyyy-MM-dd), agreement to the documents of this
 * version, and a guardian's consent for ages 14 to 17.
 */
internal fun consentBody(birth: EditText, agree: CheckBox, guardian: CheckBox, version: String): JsonObject = obj(
    "birth_date" to birth.text.toString().trim(),
    "agree" to agree.isChecked,
    "guardian" to guardian.isChecked,
    "consent_version" to version,
)
