/*
 * Calls app.identity() only for its effect, then confirms the key is connected.
 */
package tech.talroria.jvright

suspend fun NativeActivity.reconnectKey() {
    app.identity()
    notice("Ключ подключён")
}
