@file:JvmName("NativeAppKt")

package tech.talroria.jvright

/**
 * Must match the host hard-coded in the cookie jar, without a trailing slash.
 */
const val ORIGIN = "https://app.example"
