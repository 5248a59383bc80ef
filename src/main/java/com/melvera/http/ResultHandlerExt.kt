/*
 * Extension-function forms of the ResultHandler helpers, emitted as the JVM class ResultHandlerKt.
 * tip falls back to the exception's class name when there is no message, so it never returns null.
 */
@file:JvmName("ResultHandlerKt")

package com.melvera.http

import com.alibaba.fastjson.JSONObject
import com.google.android.agera.Result

import java.io.IOException

import retrofit2.HttpException

fun Throwable.tip(): String = when (this) {
    is HttpException -> "服务器异常：${this.code()}"
    is IOException -> "网络异常：${this.message}"
    else -> this.message ?: this.javaClass.name
}

fun JSONObject.success(): Boolean = 200 == this.getIntValue("returnCode")

fun JSONObject.toBusinessException(): BusinessException = BusinessException(this)

inline fun <T> Throwable.toFailure(): Result<T> = Result.failure<T>(this)

inline fun <T> JSONObject.toBusinessFailure(): Result<T> = Result.failure<T>(BusinessException(this))
