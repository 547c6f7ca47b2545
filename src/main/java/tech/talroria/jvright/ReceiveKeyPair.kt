/*
 * Produces a key pair via CryptoCore.ecPair; the body itself never suspends.
 */
package tech.talroria.jvright

import java.security.KeyPair

suspend fun receiveKeyPair(): KeyPair = CryptoCore.ecPair()
