/*
 * Builds a password-protected key backup and opens the system document picker to save it as JSON.
 */
package tech.talroria.jvright

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NativeActivity.exportKey(password: String) {
    val identity = app.identity()
    // The backup runs on Dispatchers.Default, off the main thread, and exportText keeps it after
    // this call returns.
    exportText = withContext(Dispatchers.Default) { CryptoCore.backup(identity, password) }
    startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "JVRight-chat-key.json"), 21)
}
