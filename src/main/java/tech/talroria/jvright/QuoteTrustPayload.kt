/*
 * Returns the given app's trust method as a callback that takes two strings.
 */
package tech.talroria.jvright

internal fun quoteTrustPayload(app: NativeApp): (String, String) -> Unit = app::trust
