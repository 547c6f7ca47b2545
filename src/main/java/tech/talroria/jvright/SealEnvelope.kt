/*
 * Seals a key bundle for a device link by delegating to DeviceLinkCrypto.seal.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

fun sealEnvelope(link: DeviceLinkCrypto.Link, bundle: JsonObject): JsonObject =
        DeviceLinkCrypto.seal(link, bundle)
