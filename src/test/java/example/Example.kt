/*
 * The library's one short example: an app's calls through RetrofitWrapper, encrypted, against the
 * back-end stand-in in stubs/backend.
 */
package example

import backend.BackEnd
import com.alibaba.fastjson.JSONObject
import com.google.android.agera.Result
import com.google.android.agera.Supplier
import com.melvera.http.DecryptResponseInterceptor
import com.melvera.http.EncryptRequestInterceptor
import com.melvera.http.ResponseInterceptor
import com.melvera.http.ResultHandler
import com.melvera.http.RetrofitWrapper
import com.melvera.http.tip
import java.util.Base64
import okhttp3.MediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The back end echoes the parameters it receives, so returnCode picks the reply: "0000" for
 * success, "1001" for a refusal.
 */
interface Api {
    @GET("users")
    fun find(@Query("returnCode") returnCode: String, @Query("name") name: String): Supplier<Result<JSONObject>>

    @FormUrlEncoded
    @POST("users")
    fun add(@Field("returnCode") returnCode: String, @Field("name") name: String): Supplier<Result<Response<JSONObject>>>

    /**
     * The NO_ENCRYPT header leaves this query plain, and the back end reads plain query fields
     * when that header is true.
     */
    @Headers("NO_ENCRYPT: true")
    @GET("ping")
    fun ping(@Query("returnCode") returnCode: String): Supplier<Result<JSONObject>>
}

fun main() {
    val backEnd = BackEnd()
    RetrofitWrapper.baseUrl = "http://127.0.0.1:${backEnd.port}/"
    // OkHttp runs interceptors in the order added on the way out and in reverse on the way back.
    // So the request is encrypted, and the reply is decrypted before ResponseInterceptor prints
    // it. Base64 matches the back end's cipher, and the media type is the one the back end sets as
    // Content-Type.
    RetrofitWrapper.defaultClient(OkHttpClient.Builder()
            .addInterceptor(EncryptRequestInterceptor { Base64.getEncoder().encodeToString(it.toByteArray()) })
            .addInterceptor(ResponseInterceptor(MediaType.get("application/json; charset=UTF-8")) { println("reply: $it") })
            .addInterceptor(DecryptResponseInterceptor { String(Base64.getDecoder().decode(it)) })
            .build())
    val api = RetrofitWrapper.api(Api::class.java)
    try {
        println("GET: " + ResultHandler.transformToJSON(api.find("0000", "Ann").get().get()).get())
        val response = api.add("0000", "Bob").get().get()
        println("POST: ${response.code()} ${response.body()}")
        // The echoed 1001 makes transformToJSON fail with a BusinessException, whose tip() is the
        // reply's JSON text.
        println("refused: " + ResultHandler.transformToJSON(api.find("1001", "Eve").get().get()).failure!!.tip())
        println("NO_ENCRYPT: " + api.ping("0000").get().get())
    } finally {
        backEnd.stop()
    }
}
