// Replacement of the JVRight API for this host, in memory: device links (request, approval by a
// signed-in device, sealed answer, claim that signs the new device in, QR code) and app updates.
package tech.talroria.jvright.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO

/** The unexpired, unclaimed link; secret, when given, must match. */
private fun StubServer.openLink(id: String, secret: String?): DeviceLink {
    val link = deviceLinks[id]?.takeUnless { it.claimed } ?: fail(404, "Подключение не найдено")
    if (secret != null) ensure(MessageDigest.isEqual(secret.toByteArray(), link.secret.toByteArray()), 403, "Подключение не найдено")
    ensure(link.expires > now(), 410, "Код истёк. Создайте новый")
    return link
}

/** The pairing link DeviceLinkCrypto.parse accepts. */
fun pairingLink(link: DeviceLink) = "https://pairing.example/app#pair=${link.id}.${link.publicKey}"

private fun qrPng(text: String): ByteArray {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, mapOf(EncodeHintType.MARGIN to 2))
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_BYTE_BINARY)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0xFF000000.toInt() else -1)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

internal fun StubServer.installDevices() {
    post("/api/device-links") {
        val key = body.str("public_key")
        ensure(Regex("[A-Za-z0-9_-]{87}").matches(key), 422, "Некорректный ключ устройства")
        deviceLinks.values.removeIf { it.expires < now() }
        val link = DeviceLink(newId(), token(), key, body.str("label").take(64).ifBlank { "Новое устройство" }, now() + 5 * 60_000)
        deviceLinks[link.id] = link
        jo("id" to link.id, "secret" to link.secret, "expires" to link.expires)
    }
    get("/api/device-links/{id}") {
        user
        val link = openLink(this[0], null)
        jo("id" to link.id, "public_key" to link.publicKey, "label" to link.label, "expires" to link.expires, "state" to if (link.user == null) "pending" else "approved")
    }
    post("/api/device-links/{id}/approve") {
        val link = openLink(this[0], null)
        ensure(link.user == null, 409, "Подключение уже подтверждено")
        // The body is the sealed envelope with the recipient's key and the claim's hash.
        val claimHash = body.str("claim_hash")
        ensure(body.str("recipient_key") == link.publicKey, 409, "QR-код не соответствует заявке")
        ensure(Regex("[a-f0-9]{64}").matches(claimHash) && listOf("public_key", "iv", "ciphertext").all { body.str(it).isNotEmpty() }, 422, "Некорректный ответ подключения")
        link.user = uid
        link.claimHash = claimHash
        link.envelope = jo("public_key" to body.str("public_key"), "iv" to body.str("iv"), "ciphertext" to body.str("ciphertext"))
        jo("state" to "approved")
    }
    post("/api/device-links/{id}/poll") {
        val link = openLink(this[0], body.str("secret"))
        if (link.envelope == null) jo("state" to "pending") else jo("state" to "approved", "payload" to link.envelope)
    }
    post("/api/device-links/{id}/claim") {
        val link = openLink(this[0], body.str("secret"))
        val account = link.user?.let { accounts[it] } ?: fail(409, "Подключение ещё не подтверждено")
        ensure(sha256(body.str("claim").toByteArray()) == link.claimHash, 403, "Код подключения не подошёл")
        link.claimed = true
        signedIn(account)
    }
    post("/api/device-links/{id}/cancel") { deviceLinks.remove(openLink(this[0], body.str("secret")).id); Unit }
    get("/api/device-links/{id}/qr.png", "service.example") {
        val link = deviceLinks[this[0]]?.takeIf { it.expires > now() && !it.claimed } ?: fail(404, "QR-код недоступен")
        Binary(qrPng(pairingLink(link)), "image/png")
    }
    // Updates: the manifest on both hosts AppUpdater and UpdateManifest name, the APK on messenger.example.
    for (host in listOf("updates.example", "messenger.example")) get("/downloads/android/update.json", host) {
        Binary(updateManifest?.toByteArray() ?: fail(404, "Обновлений нет"), "application/json")
    }
    get("/downloads/android/{name}", "messenger.example") {
        Binary(downloads[this[0]] ?: fail(404, "Файл не найден"), "application/vnd.android.package-archive")
    }
}
