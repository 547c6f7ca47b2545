/*
 * Passes the link, key pair and answer to DeviceLinkCrypto.open and returns its object; a null
 * answer throws NullPointerException.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject

import java.security.KeyPair

internal fun NativeDeviceLink.openAnswerBundle(
    link: DeviceLinkCrypto.Link,
    pair: KeyPair,
    answer: JsonObject?
): JsonObject = DeviceLinkCrypto.open(link, pair, answer!!)
