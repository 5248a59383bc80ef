/*
 * Hands the full text of each successful response to a callback when its content type equals the
 * given media type. The response is returned unchanged, and the body is read from a clone of its
 * buffer so later readers still see it.
 */
package com.melvera.http

import java.io.IOException
import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response

class ResponseInterceptor(private val responseType: MediaType, private val analyzeResponse : (String) -> Unit) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val response = chain.proceed(originalRequest)

        if (response.isSuccessful) {//只针对成功的请求

            val responseBody = response.body()

            // MediaType equality compares the whole type string, so a differing charset parameter
            // does not match. A missing content type never matches.
            if (responseBody != null && responseBody.contentType().let { it == responseType }) {
                val source = responseBody.source()
                source.request(java.lang.Long.MAX_VALUE) // Buffer the entire body.
                val buffer = source.buffer()

                analyzeResponse(buffer.clone().readString(Charset.forName("UTF-8")))

            }

        }

        return response
    }
}
