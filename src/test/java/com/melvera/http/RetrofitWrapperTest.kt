/*
 * Drives RetrofitWrapper and its Agera call adapter against a MockWebServer through a small
 * service whose methods return Suppliers. service() sets the shared baseUrl before each api()
 * call, because the wrapper reads that field when it builds a service. The request goes out only
 * on a supplier's get(), so a reply must be queued before that call. Failures come back as failed
 * Results rather than thrown errors.
 */
package com.melvera.http

import com.alibaba.fastjson.JSONObject
import com.google.android.agera.Result
import com.google.android.agera.Supplier
import com.melvera.http.retrofit2.AgeraCallAdapterFactory
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET

class RetrofitWrapperTest {
    interface Service {
        @GET("user")
        fun user(): Supplier<Result<JSONObject>>

        @GET("user")
        fun userResponse(): Supplier<Result<Response<JSONObject>>>

        /**
         * There is no Result inside this Supplier, so the adapter factory must reject the method.
         */
        @GET("user")
        fun names(): Supplier<List<String>>
    }

    @get:Rule
    val server = MockWebServer()

    private fun service(client: OkHttpClient = OkHttpClient()): Service {
        RetrofitWrapper.baseUrl = server.url("/").toString()
        return RetrofitWrapper.api(Service::class.java, client)
    }

    private fun reply(body: String = """{"name":"Ann"}""") = server.enqueue(MockResponse().setBody(body))

    @Test
    fun suppliesBodyOnEachGet() {
        val user = service().user()
        reply()
        reply("""{"name":"Bob"}""")
        assertEquals("Ann", user.get().get().getString("name"))
        assertEquals("Bob", user.get().get().getString("name"))
        // One Supplier sends a new request on each get(), so two gets use up both queued replies.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun suppliesWholeResponse() {
        reply()
        val response = service().userResponse().get().get()
        assertEquals(200, response.code())
        assertEquals("Ann", response.body()!!.getString("name"))
    }

    @Test
    fun failsOnHttpErrorsAndIoErrors() {
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals(404, (service().user().get().failure as HttpException).code())

        reply()
        val undecryptable = OkHttpClient.Builder().addInterceptor(DecryptResponseInterceptor { throw IllegalStateException() }).build()
        // The 5500 status made by DecryptResponseInterceptor surfaces as an HttpException like any
        // other non-success code. This request uses up the reply queued just above.
        assertEquals(5500, (service(undecryptable).userResponse().get().failure as HttpException).code())

        val user = service().user()
        server.shutdown()
        // With the server gone the connection fails, and the Result carries the IOException
        // instead of get() throwing it.
        assertTrue(user.get().failure is IOException)
    }

    @Test
    fun refusesSuppliersOfOtherThanResult() {
        val retrofit = Retrofit.Builder().baseUrl(server.url("/")).build()
        assertNull(AgeraCallAdapterFactory.get(String::class.java, emptyArray(), retrofit))
        assertThrows(IllegalArgumentException::class.java) { AgeraCallAdapterFactory.get(Supplier::class.java, emptyArray(), retrofit) }
        val error = assertThrows(IllegalArgumentException::class.java) { service().names() }
        // Retrofit reports the refusal when the method is first called, with the factory's error
        // as the cause.
        assertTrue(error.cause!!.message!!.startsWith("Supplier return type"))
    }

    @Test
    fun buildsServicesWithDefaultClientAndLatestBaseUrl() {
        RetrofitWrapper.defaultClient(OkHttpClient.Builder()
                .addInterceptor { it.proceed(it.request().newBuilder().header("X-Client", "default").build()) }
                .build())
        RetrofitWrapper.baseUrl = server.url("/a/").toString()
        val first = RetrofitWrapper.api(Service::class.java)
        RetrofitWrapper.baseUrl = server.url("/b/").toString()
        val second = RetrofitWrapper.api(Service::class.java)
        reply()
        reply()
        second.user().get()
        first.user().get()
        // Each service keeps the base URL that was set when it was built, and both use the default
        // client, whose interceptor sets X-Client. Calling the second service first shows that the
        // path follows the service.
        assertEquals(listOf("/b/user", "/a/user"), List(2) { server.takeRequest().run { assertEquals("default", getHeader("X-Client")); path } })
    }
}
