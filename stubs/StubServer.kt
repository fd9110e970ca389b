// Test stand-in: serves the backend stand-in (Backend) and the record-site stand-in (RecordSite) in this
// process on 127.0.0.1:443 over TLS. stubs/hosts points api.example and seed.qq.com here and the
// build's self-signed certificate (javax.net.ssl.trustStore) names both.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private var server: HttpsServer? = null

    /** Starts both with an empty backend. */
    fun start() {
        Backend.rows.clear()
        Backend.info.clear()
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(KeyStore.getInstance(File(System.getProperty("javax.net.ssl.trustStore")), password), password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val (status, body) = if (exchange.requestHeaders.getFirst("Host").startsWith("api.example")) {
                    val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    Backend.answer(exchange.requestMethod, path, request).let { it.first to it.second.toByteArray() }
                } else {
                    RecordSite.answer(path)
                }
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
