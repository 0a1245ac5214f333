/*
 * Stand-in for the three servers the app calls and that can't be had here: the cloud "Nimbus"
 * (cloud.example, NimbusServer), the terms-dates site (site.example/api/tos-privacy-dates) and
 * the survey list (s3.us-east-2.amazonaws.com/survey.example/surveysparrow.json), the last two
 * served from the data files beside this one. One HTTPS listener on a loopback address, routed by the Host
 * header; the app's fixed host names reach it through the JVM settings in stubs/net (hosts file
 * and trust store, see README). Nothing leaves this machine.
 */
package server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LocalServers {
    private val stubs = File(System.getProperty("homelink.stubs", "stubs"))

    /**
     * Starts the listener once per JVM (test sandboxes may load this class more than once) on the
     * loopback address of setting `homelink.https.host` (127.0.0.1 by default) and the port of
     * setting `homelink.https.port` (443 by default: the site and survey URLs name no port).
     */
    fun start(directory: NimbusServer.UserDirectory) {
        NimbusServer.directory = directory
        if (System.getProperties().putIfAbsent("homelink.servers.started", "1") != null) return
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(File(stubs, "net/server.p12")).use { keys.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        kmf.init(keys, "changeit".toCharArray())
        // JSSE builds its handshake tables once per JVM from the first "EC" provider, which Robolectric makes
        // Conscrypt (unable to build them): set it aside while this server's first engine is made.
        val conscrypt = Security.getProvider("Conscrypt")?.also { Security.removeProvider(it.name) }
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        tls.createSSLEngine()
        conscrypt?.let { Security.insertProviderAt(it, 1) }
        val port = Integer.getInteger("homelink.https.port", 443)
        val server = HttpsServer.create(InetSocketAddress(System.getProperty("homelink.https.host", "127.0.0.1"), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "local-servers").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val path = exchange.requestURI.path
            val reply = when (host) {
                "cloud.example" -> {
                    if (NimbusServer.unreachable) return@createContext exchange.close()
                    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                    }
                    NimbusServer.handle(
                        exchange.requestMethod, path, query, exchange.requestHeaders.getFirst("Authorization"),
                        exchange.requestBody.readBytes().decodeToString()
                    )
                }
                "site.example" -> file(path == "/api/tos-privacy-dates", "server/tos-privacy-dates.json")
                "s3.us-east-2.amazonaws.com" -> file(path == "/survey.example/surveysparrow.json", "server/surveysparrow.json")
                else -> NimbusServer.Reply(404, "{}")
            }
            val bytes = reply.body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun file(known: Boolean, name: String) =
        if (known) NimbusServer.Reply(200, File(stubs, name).readText()) else NimbusServer.Reply(404, "{}")
}
