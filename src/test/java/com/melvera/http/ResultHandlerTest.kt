/*
 * Pins down how ResultHandler turns replies into Agera Results and failures into user text.
 * transformToJSON and transformToBool take a returnCode of "0000" as success, while success()
 * wants 200. Every failure keeps the very same JSONObject inside a BusinessException.
 */
package com.melvera.http

import com.alibaba.fastjson.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ResultHandlerTest {
    private fun reply(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

    @Test
    fun transformsOnlyReturnCode0000ToPresentResults() {
        val ok = reply("returnCode" to "0000")
        assertSame(ok, ResultHandler.transformToJSON(ok).get())
        assertTrue(ResultHandler.transformToBool(ok).get())

        val refused = reply("returnCode" to "1001")
        assertSame(refused, (ResultHandler.transformToJSON(refused).failure as BusinessException).json)
        assertTrue(ResultHandler.transformToBool(refused).failure is BusinessException)
    }

    @Test
    fun successNeedsReturnCode200() {
        // Both the number 200 and the string "200" pass, while a missing returnCode and "0000"
        // both fail.
        assertTrue(ResultHandler.success(reply("returnCode" to 200)))
        assertTrue(reply("returnCode" to "200").success())
        assertFalse(ResultHandler.success(reply()))
        assertFalse(reply("returnCode" to "0000").success())
        val empty = reply()
        assertSame(empty, (ResultHandler.failure<Unit>(empty).failure as BusinessException).json)
    }

    @Test
    fun describesFailures() {
        // The error body is empty, because the expected text holds only the status.
        val http = HttpException(Response.error<Any>(502, ResponseBody.create(null, "")))
        val business = reply("returnCode" to "1001").toBusinessException()
        for ((failure, text) in listOf(http to "服务器异常：502", IOException("reset") to "网络异常：reset",
                business to """{"returnCode":"1001"}""")) {
            assertEquals(text, ResultHandler.handleFailure(failure))
            assertEquals(text, failure.tip())
        }
        // handleFailure gives other throwables no text, while tip() falls back to the exception's
        // own string, here just its class name because it has no message.
        assertNull(ResultHandler.handleFailure(IllegalStateException()))
        assertEquals("java.lang.IllegalStateException", IllegalStateException().tip())
        assertTrue(ResultHandler.isTimeout(SocketTimeoutException()))
        assertFalse(ResultHandler.isTimeout(IOException()))
    }
}
