/*
 * Exception that carries an integer status code alongside its message.
 */
package tech.talroria.jvright

class ApiException(val status: Int, message: String) : Exception(message)
