/*
 * Runs each interceptor of the package against a MockWebServer, with string reversal in place of a
 * cipher so every payload can be checked by reversing it back. call() queues one reply, builds a
 * new client holding only the interceptor under test and executes the request at once. The test
 * then reads what the server got through takeRequest() or checks the returned response. DEBUG is
 * package-level state that one test turns on, so it is reset after every test.
 */
package com.melvera.http

import com.alibaba.fastjson.JSON
import java.net.URLDecoder
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InterceptorsTest {
    /**
     * As a JUnit rule the server starts before each test and shuts down after it, so queued
     * replies never carry over between tests.
     */
    @get:Rule
    val server = MockWebServer()

    private val reverse: (String) -> String = { it.reversed() }

    /**
     * The default body "tsil" reads as "list" once reversed, so a decrypting interceptor should
     * hand back "list".
     */
    private fun call(interceptor: Interceptor, request: Request.Builder, reply: MockResponse = MockResponse().setBody("tsil")): okhttp3.Response {
        server.enqueue(reply)
        return OkHttpClient.Builder().addInterceptor(interceptor).build().newCall(request.build()).execute()
    }

    private fun get(pathAndQuery: String) = Request.Builder().url(server.url(pathAndQuery))

    @After
    fun debugOff() {
        DEBUG = false
    }

    @Test
    fun encryptsGetQueryAsOneCiphertext() {
        call(EncryptRequestInterceptor(reverse), get("/users?a=1&b=2"))
        val url = server.takeRequest().requestUrl
        assertEquals("/users", url.encodedPath())
        // Example: a=1&b=2 becomes {"a":"1","b":"2"}, which is reversed and URL-encoded as the
        // whole query, so decoding and then reversing restores the map.
        assertEquals(mapOf("a" to "1", "b" to "2"), JSON.parseObject(URLDecoder.decode(url.encodedQuery(), "UTF-8").reversed()))
    }

    @Test
    fun encryptsFormPostAsPlainText() {
        call(EncryptRequestInterceptor(reverse), get("/users").post(FormBody.Builder().add("name", "Ann").build()))
        val recorded = server.takeRequest()
        assertEquals("text/plain; charset=UTF-8", recorded.getHeader("Content-Type"))
        assertEquals("""{"name":"Ann"}""", recorded.body.readUtf8().reversed())
    }

    @Test
    fun leavesMarkedRequestsAndEmptyQueriesUnencrypted() {
        call(EncryptRequestInterceptor(reverse), get("/users?a=1").header(EncryptRequestInterceptor.HEADER_NO_ENCRYPT, "TRUE"))
        assertEquals("/users?a=1", server.takeRequest().path)

        // With no query and no body there is nothing to encrypt, yet the interceptor is still
        // expected to add the "test" header.
        call(EncryptRequestInterceptor(reverse), get("/users"))
        val recorded = server.takeRequest()
        assertEquals("/users", recorded.path)
        assertEquals("ignore me.", recorded.getHeader("test"))
    }

    @Test
    fun decryptsReplyOrMarksItFailed() {
        assertEquals("list", call(DecryptResponseInterceptor(reverse), get("/users")).body()!!.string())

        val failed = call(DecryptResponseInterceptor { throw IllegalStateException() }, get("/users"))
        // A decryption that throws does not surface as an exception: the reply gets the status
        // 5500 and keeps the original ciphertext as its body.
        assertEquals(5500, failed.code())
        assertEquals("返回报文解密失败", failed.message())
        assertEquals("tsil", failed.body()!!.string())
    }

    @Test
    fun handsRepliesOfTheGivenTypeToCallback() {
        val seen = mutableListOf<String>()
        val json = MediaType.get("application/json")
        val interceptor = ResponseInterceptor(json) { seen += it }
        val reply = MockResponse().setBody("{}").setHeader("Content-Type", "application/json")
        assertEquals("{}", call(interceptor, get("/a"), reply).body()!!.string())
        call(interceptor, get("/b"), MockResponse().setBody("x").setHeader("Content-Type", "text/plain"))
        // Only the application/json reply reaches the callback, and the text/plain one passes
        // through without it.
        assertEquals(listOf("{}"), seen)
    }

    @Test
    fun logsPayloadsOnlyWhenDebugIsOn() {
        call(EncryptRequestInterceptor(reverse), get("/users?a=1"))
        call(DecryptResponseInterceptor(reverse), get("/users"))
        val payloadLogs = { ShadowLog.getLogs().filter { it.tag.startsWith("okhttp", ignoreCase = true) }.map { it.msg } }
        assertTrue(payloadLogs().isEmpty())

        DEBUG = true
        call(EncryptRequestInterceptor(reverse), get("/users?a=1"))
        call(DecryptResponseInterceptor(reverse), get("/users"))
        call(DecryptResponseInterceptor { throw IllegalStateException() }, get("/users"))
        // With DEBUG on, encryption logs its plaintext JSON, decryption logs the decrypted body,
        // and a failed decryption logs the raw reply, in call order.
        assertEquals(listOf("加密前:{\"a\":\"1\"}", "list", "解密失败，原始报文：tsil"), payloadLogs())
    }
}
