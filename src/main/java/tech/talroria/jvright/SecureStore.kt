/*
 * Wraps one private SharedPreferences file as a string map. put uses commit, which writes
 * synchronously, so the change is stored by the time put returns.
 */
package tech.talroria.jvright

import android.content.Context

/** The app's private key-value store: sessions, keys, trust pins and settings. */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure-store", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    /** A null value removes the key. */
    fun put(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }
}
