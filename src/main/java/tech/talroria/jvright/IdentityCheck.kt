/*
 * Hands the JSON identity object to CryptoCore.validateIdentity and returns its result.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

internal fun validateIdentityCheck(identity: JsonObject) = CryptoCore.validateIdentity(identity)
