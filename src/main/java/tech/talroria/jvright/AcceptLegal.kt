/*
 * Posts consent from the birth field, both checkboxes and the config version, then calls
 * bootstrap.
 */
package tech.talroria.jvright

import android.widget.CheckBox
import android.widget.EditText
import com.google.gson.JsonObject

internal suspend fun NativeActivity.acceptLegal(birth: EditText, agree: CheckBox, guardian: CheckBox, cfg: JsonObject) {
    app.api.request("/api/legal/accept", consentBody(birth, agree, guardian, cfg.s("version")))
    bootstrap()
}
