/*
 * Helpers that turn failed calls and server JSON replies into messages or agera Results. success
 * checks the numeric returnCode 200, while the transform methods check the string "0000". A reply
 * that fails those checks is wrapped in a BusinessException.
 */
package com.melvera.http

import com.alibaba.fastjson.JSONObject
import com.google.android.agera.Result

import java.io.IOException
import java.net.SocketTimeoutException

import retrofit2.HttpException

@Suppress("unused")
object ResultHandler {
    /**
     * Returns null for a non-HTTP, non-IO throwable that has no message.
     */
    fun handleFailure(t: Throwable): String? = when (t) {
        is HttpException -> "服务器异常：${t.code()}"
        is IOException -> "网络异常：${t.message}"
        else -> t.message
    }

    /**
     * A missing returnCode reads as 0 through fastjson's getIntValue, so it counts as not
     * successful.
     */
    fun success(input: JSONObject): Boolean = 200 == input.getIntValue("returnCode")

    fun <T> failure(input: JSONObject): Result<T> = Result.failure(BusinessException(input))


    fun transformToJSON(json: JSONObject): Result<JSONObject> {
        return if ("0000" == json.getString("returnCode")) {
            Result.present(json)
        } else {
            Result.failure(BusinessException(json))
        }
    }

    fun transformToBool(json: JSONObject): Result<Boolean> {
        return if ("0000" == json.getString("returnCode")) {
            Result.present(true)
        } else {
            Result.failure(BusinessException(json))
        }
    }

    fun isTimeout(t: Throwable): Boolean = t is SocketTimeoutException


}
