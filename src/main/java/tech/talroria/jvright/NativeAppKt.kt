@file:JvmName("NativeAppKt")

package tech.talroria.jvright

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Must match the host hard-coded in the cookie jar, without a trailing slash.
 */
const val ORIGIN = "https://app.example"

/** A JSON object from name-value pairs: strings, numbers, booleans, JSON elements or null. */
fun obj(vararg values: Pair<String, Any?>): JsonObject = JsonObject().apply {
    values.forEach { (name, value) -> add(name, value as? JsonElement ?: CryptoCore.json.toJsonTree(value)) }
}

/** The string member, or "" when it is missing or null. */
fun JsonObject.s(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

/** The boolean member, or false when it is missing or null. */
fun JsonObject.b(name: String): Boolean = get(name)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
