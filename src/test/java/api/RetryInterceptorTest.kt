/*
 * Checks RetryInterceptor against a local HttpServer that answers with a scripted list of status
 * codes. Each test call goes through an OkHttp client built with the interceptor, and the server's
 * request count shows how many times that one call was retried.
 */
package api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test

class RetryInterceptorTest {

    /** Answers each request with the next status of [codes] and counts the requests. */
    private fun serve(vararg codes: Int, block: (url: String, hits: () -> Int) -> Unit) {
        var hits = 0
        // Port 0 lets the system pick a free port, read back at the URL below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val code = codes[minOf(hits++, codes.size - 1)]
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
        try {
            block("http://127.0.0.1:${server.address.port}/x") { hits }
        } finally {
            server.stop(0)
        }
    }

    private fun get(url: String) = OkHttpClient.Builder().addInterceptor(RetryInterceptor()).build()
        .newCall(Request.Builder().url(url).build()).execute().use { it.code }

    @Test
    fun serverErrorIsRetriedOnceAndClientErrorIsNot() {
        serve(503, 200) { url, hits ->
            assertEquals(200, get(url))
            assertEquals(2, hits())
        }
        // 500, then 502 on the one retry: no third request is made, so 502 is returned although
        // 200 was next.
        serve(500, 502, 200) { url, hits ->
            assertEquals(502, get(url))
            assertEquals(2, hits())
        }
        serve(404, 200) { url, hits ->
            assertEquals(404, get(url))
            assertEquals(1, hits())
        }
    }
}
