/*
 * Installs a received key bundle by passing it directly to the app's vault.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

suspend fun NativeDeviceLink.installLinkedKeys(bundle: JsonObject) {
        app.vault.importLinkedKeys(bundle)
    }
