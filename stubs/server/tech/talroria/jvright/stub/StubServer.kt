// Replacement of the JVRight API for this host, in memory: an HTTPS server (JDK HttpsServer) that
// answers app.example, service.example, messenger.example and updates.example, plus test hooks.
package tech.talroria.jvright.stub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDate
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer : Model() {
    internal val routes = mutableListOf<Route>()
    private var http: HttpsServer? = null
    val port: Int get() = http?.address?.port ?: 0

    init {
        installAccounts()
        installSocial()
        installKeys()
        installDevices()
        installModules()
    }

    /** Listens on 127.0.0.1:port (0 picks a free one) with the PKCS12 key store (password "changeit"). */
    fun start(port: Int, keystorePath: String): StubServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(keystorePath).inputStream().use { load(it, password) } }
        val context = SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null) }
        http = HttpsServer.create(InetSocketAddress(System.getProperty("jvright.stub.host", "127.0.0.1"), port), 64).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
            serve(this)
            start()
        }
        return this
    }

    private fun serve(server: HttpsServer) = server.createContext("/") { exchange -> exchange.use { dispatch(it) } }

    fun stop() { http?.stop(0); http = null }

    // Test hooks: plain members for tests and the start launcher.

    /** Creates a confirmed account that has accepted the current legal version. */
    fun createAccount(username: String, password: String, displayName: String = username, email: String = "$username@example.com", birthDate: String = "1990-01-01"): Account = synchronized(lock) {
        Account(newId(), username, displayName, email, hashPassword(password), birthDate, legalVersion).also { accounts[it.id] = it }
    }
    /** A session token for the account (the jvright_session cookie value). */
    fun signIn(uid: String): String = synchronized(lock) { startSession(uid).token }
    fun mails(to: String): List<Mail> = synchronized(lock) { outbox.filter { it.to.equals(to, true) } }
    /** The newest https://primary.example/app#KIND=TOKEN link mailed to the address (kind: register or reset). */
    fun lastLink(to: String, kind: String): String? = mails(to).asReversed().firstNotNullOfOrNull { Regex("https://primary\\.example/app#$kind=[A-Za-z0-9_-]+").find(it.body)?.value }
    fun setPlus(uid: String, plus: Boolean) = synchronized(lock) { accounts.getValue(uid).plus = plus }
    /** Makes a newer legal version current; accounts must accept it again. */
    fun bumpLegalVersion(): Int = synchronized(lock) { ++legalVersion }
    /** Publishes an update: the APK under messenger.example/downloads/android/Messenger-NAME.apk and its manifest. */
    fun publishUpdate(versionCode: Long, versionName: String, apk: ByteArray, notes: String = "") = synchronized(lock) {
        val name = "Messenger-$versionName.apk"
        downloads[name] = apk
        updateManifest = gson.toJson(jo("version_code" to versionCode, "version_name" to versionName, "url" to "https://messenger.example/downloads/android/$name",
            "sha256" to sha256(apk), "size" to apk.size, "notes" to notes))
    }
    /** Expires every session of the account. */
    fun expireSessions(uid: String) = synchronized(lock) { sessions.values.filter { it.user == uid }.forEach { it.expires = 0 } }

    companion object {
        private var instance: StubServer? = null
        /** One server per JVM on 127.0.0.1:443 (port and key store from jvright.stub.port / jvright.stub.keystore). */
        /** A second class loader (another Robolectric sandbox) takes the running listener over. */
        @JvmStatic @Synchronized fun shared(): StubServer = instance ?: StubServer().apply {
            val running = System.getProperties()["jvright.stub.http"] as? HttpsServer
            if (running == null) start(System.getProperty("jvright.stub.port", "443").toInt(), System.getProperty("jvright.stub.keystore", "target/stub-server.p12"))
            else http = running.also { it.removeContext("/"); serve(it) }
            System.getProperties()["jvright.stub.http"] = http
        }.also { instance = it }
    }
}

/** Age in full years of a yyyy-MM-dd birth date, or null when it does not parse. */
fun age(birthDate: String): Int? = runCatching { java.time.Period.between(LocalDate.parse(birthDate), LocalDate.now()).years }.getOrNull()
