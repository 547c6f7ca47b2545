/*
 * Returns CryptoCore.backupKey for the password and the salt run through CryptoCore.unb64.
 */
package tech.talroria.jvright

internal fun unlockKey(password: String, salt: String): ByteArray = CryptoCore.backupKey(password, CryptoCore.unb64(salt))
