/*
 * Claims a device link with its secret and the bundle's claim value, then adopts the returned
 * account and imports the bundle's keys.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

import kotlin.jvm.internal.Ref

internal suspend fun NativeDeviceLink.claimLink(
    id: String?,
    secret: String?,
    bundle: JsonObject,
    claimed: Ref.BooleanRef,
    pendingKeys: Ref.ObjectRef<JsonObject?>
) {
    val account = app.api.request(
        "/api/device-links/$id/claim",
        obj("secret" to secret, "claim" to bundle.s("claim"))
    ).asJsonObject
    // The claimed account must be the one the bundle was issued for
    require(account.s("id") == bundle.s("user"))
    // Both holders are set before the import, so they stay set even if the import throws.
    claimed.element = true
    app.me = account
    pendingKeys.element = bundle
    app.vault.importLinkedKeys(bundle)
}
