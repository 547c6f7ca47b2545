/*
 * Binds app::trust to the given app and returns it as a two-string callback.
 */
package tech.talroria.jvright

internal fun trustPayload(app: NativeApp): (String, String) -> Unit = app::trust
