package tech.talroria.jvright

import java.util.concurrent.CancellationException

suspend fun NativeDeviceLink.runGuarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            notify(e.message?:"Подключение не удалось")
        }
    }
