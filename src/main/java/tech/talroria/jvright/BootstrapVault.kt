/*
 * Suspend wrapper that passes the vault password straight to bootstrap.
 */
package tech.talroria.jvright

suspend fun NativeActivity.bootstrapVault(vaultPassword: String) {
    bootstrap(vaultPassword)
}
