/*
 * Keeps one shared Retrofit builder, set up with the agera call adapter and the fastjson
 * converter, from which api builds service proxies. defaultClient must be set before api is called
 * without a client, otherwise reading the lateinit property throws.
 */
package com.melvera.http

import com.melvera.http.retrofit2.AgeraCallAdapterFactory

import kotlin.ReplaceWith

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.fastjson.FastJsonConverterFactory

object RetrofitWrapper {

    var baseUrl = "https://www.404.com/"
        set(value) {
            field = value
            // Only services built after the change use the new base URL.
            retrofitBuilder.baseUrl(value)
        }

    private val retrofitBuilder: Retrofit.Builder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(AgeraCallAdapterFactory)
            .addConverterFactory(FastJsonConverterFactory.create())

    @Deprecated("", replaceWith = ReplaceWith("defaultClient"))
    fun client(client: OkHttpClient) {
        retrofitBuilder.client(client)
    }

    fun defaultClient(client: OkHttpClient) {
        defaultClient = client
    }

    private lateinit var defaultClient: OkHttpClient

    /**
     * Each call builds a fresh Retrofit instance. The client is set on the shared builder every
     * time, so the default client replaces any client passed to an earlier call.
     */
    fun <S> api(apiClass: Class<S>, client: OkHttpClient? = null): S {
        return retrofitBuilder.client(client ?: defaultClient)
                .build()
                .create(apiClass)
    }
}
