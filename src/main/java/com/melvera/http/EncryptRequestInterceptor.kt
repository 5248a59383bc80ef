/*
 * Rewrites outgoing requests so their parameters travel encrypted. GET query parameters, or
 * FormBody fields, are gathered into one JSON object, passed through the encrypt function, and
 * sent in place of the originals. Requests marked with the NO_ENCRYPT header skip this step, as do
 * bodies of any other type.
 */
package com.melvera.http

import android.util.Log

import com.alibaba.fastjson.JSONObject

import java.io.IOException
import java.net.URLEncoder

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 默认加密请求拦截器
 */
class EncryptRequestInterceptor(private val encrypt: (String) -> String) : Interceptor {

    companion object {
        const val HEADER_NO_ENCRYPT = "NO_ENCRYPT"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // The header value is compared without regard to case. The header itself is not removed,
        // so it is still sent with the request.
        if ("true".equals(request.header(HEADER_NO_ENCRYPT), ignoreCase = true)) {
            //不加密直接处理请求
            return chain.proceed(request)
        }

        val url = request.url()

        if ("GET" == request.method()) {
            //GET

            val paramsSize = url.querySize()
            // A GET with no query still gets the plain-text headers, but nothing is encrypted.
            if (paramsSize == 0) {//无参数
                return chain.proceed(request.newBuilder()
                        .header("Content-Type", "text/plain; charset=UTF-8")
                        .header("test", "ignore me.")
                        .build())
            }

            val params = JSONObject()

            for (i in 0 until paramsSize) {
                // A parameter name repeated in the query keeps only its last value, because later
                // puts overwrite earlier ones.
                params[url.queryParameterName(i)] = url.queryParameterValue(i)
            }


            if (DEBUG) {
                Log.d("OkHttp", "加密前:${params.toJSONString()}")
            }

            //new url
            val newUrl = "${url.scheme()}://${url.host()}:${url.port()}${url.url().path}"

            // The query string is replaced by the URL-encoded ciphertext alone, with no parameter
            // name. For example, ?a=1&b=2 becomes ?<encrypt({"a":"1","b":"2"})>, and the port is
            // always written out.
            val newRequest = request.newBuilder()
                    .header("Content-Type", "text/plain; charset=UTF-8")
                    .header("test", "ignore me.")
                    .method(request.method(), null)
                    .url("$newUrl?${URLEncoder.encode(encrypt(params.toJSONString()), "UTF-8")}")
                    .build()

            return chain.proceed(newRequest)
        }

        val body = request.body()
        // Any method other than exact "GET" lands here. A null body is not a FormBody, so it
        // passes through unchanged.
        return if (body is FormBody) {
            //POST  FORMBODY

            val params = JSONObject()

            for (i in 0 until body.size()) {
                params[body.name(i)] = body.value(i)
            }

            if (DEBUG) {
                Log.d("OkHttp", "加密前:${params.toJSONString()}")
            }

            val newBody = RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"), encrypt(params.toJSONString()))
            chain.proceed(request.newBuilder().method(request.method(), newBody).build())

        } else {//POST  OTHER
            //不加密直接处理请求
            chain.proceed(request)
        }
    }
}
