/*
 * Stand-in for the real back end that this library's callers talk to, for the README's example: a
 * small HTTP server on loopback (port 0 takes any free port). It reads the parameters as
 * EncryptRequestInterceptor sends them: the URL-encoded ciphertext of their JSON as the whole
 * query of a GET, or as the text/plain body otherwise; plain query or form fields when the request
 * carries NO_ENCRYPT: true. It answers with the JSON of the parameters it received, encrypted, so
 * the caller's own returnCode parameter comes back. Its cipher is Base64; a request it cannot
 * decrypt gets HTTP 400.
 */
package backend

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

class BackEnd(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val isGet = exchange.requestMethod == "GET"
        val raw = if (isGet) exchange.requestURI.rawQuery.orEmpty() else exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = try {
            when {
                "true".equals(exchange.requestHeaders.getFirst("NO_ENCRYPT"), ignoreCase = true) -> plain(raw)
                raw.isEmpty() -> JSONObject()
                else -> JSON.parseObject(decrypt(if (isGet) URLDecoder.decode(raw, "UTF-8") else raw))
            }
        } catch (e: Exception) {
            null
        }
        if (params == null) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val reply = encrypt(params.toJSONString()).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(200, reply.size.toLong())
        exchange.responseBody.write(reply)
    }

    private fun plain(fields: String) = JSONObject().apply {
        for (field in fields.split('&').filter { it.isNotEmpty() }) {
            val (name, value) = (field.split('=', limit = 2) + "").map { URLDecoder.decode(it, "UTF-8") }
            put(name, value)
        }
    }

    private fun encrypt(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

    private fun decrypt(text: String) = String(Base64.getDecoder().decode(text), Charsets.UTF_8)
}
