/*
 * Decrypts the body of each successful response with the supplied function and returns a copy of
 * the response carrying the plain text, with the original content type. If decryption throws, the
 * response code becomes 5500 and the message reports the failure. Unsuccessful responses pass
 * through untouched.
 */
package com.melvera.http

import android.util.Log

import java.io.IOException
import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class DecryptResponseInterceptor(private val decrypt: (String) -> String) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)

        if (response.isSuccessful) {//只针对成功的请求

            val source = response.body()!!.source()
            // Requesting Long.MAX_VALUE bytes loads the whole body into the buffer, and reading a
            // clone leaves that buffer unread.
            source.request(java.lang.Long.MAX_VALUE) // Buffer the entire body.
            val buffer = source.buffer()

            val originalString = buffer.clone().readString(Charset.forName("UTF-8"))
            return try {
                val bodyString = decrypt(originalString)
                if (DEBUG) {
                    Log.e("okhttp解密后", bodyString)
                }

                //更新返回的内容
                val body = response.body()!!
                val newBody = ResponseBody.create(body.contentType(),
                        bodyString)
                response.newBuilder().body(newBody).build()

            } catch (e: Exception) {
                if (DEBUG) {
                    Log.e("okhttp", "解密失败，原始报文：$originalString")
                }
                // newBuilder keeps the original body, which is still encrypted and still readable.
                response.newBuilder().code(5500).message("返回报文解密失败").build()
            }
        }

        return response
    }

}
