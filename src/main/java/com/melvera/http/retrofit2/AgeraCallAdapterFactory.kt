/*
 * Turns Retrofit service methods declared as Supplier<Result<Foo>> or
 * Supplier<Result<Response<Foo>>> into Agera suppliers that run the HTTP request synchronously, on
 * the calling thread, each time get() is called. The factory's get reads the declared return type
 * and picks BodyCallAdapter, which yields only the body, or ResponseCallAdapter, which yields the whole
 * Response. Both adapters clone the call before executing, so one Supplier can be read many times.
 * Non-2xx responses become HttpException failures and IOExceptions become failures, while other
 * exceptions propagate.
 */
package com.melvera.http.retrofit2

import com.google.android.agera.Result
import com.google.android.agera.Supplier
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 说明：用于将Call转为  Supplier
 * 1. @GET(xxx)  Supplier<Result<User>>  user()
 * 2. @GET(xxx)  Supplier<Result<Response<User>>>  userResponse()
 */
object AgeraCallAdapterFactory : CallAdapter.Factory() {

    /**
     * Returning null for non-Supplier types lets Retrofit try its other factories. For example,
     * Supplier<Result<Response<User>>> resolves to innerType Result<Response<User>>, dataType
     * Response<User>, bodyType User, and yields ResponseCallAdapter(User).
     */
    override fun get(returnType: Type?, annotations: Array<out Annotation>?, retrofit: Retrofit?): CallAdapter<*, *>? {
        if(returnType?.let{ returnType ->
                getRawType(returnType) == Supplier::class.java
            } == true){
            //获取泛型参数
            if(returnType !is ParameterizedType)
                throw IllegalArgumentException("Supplier return type must be parameterized as Supplier<Result<Foo>> or Supplier<Result<? extends Foo>>")
            // getParameterUpperBound turns a wildcard such as ? extends Foo into Foo.
            val innerType = getParameterUpperBound(0, returnType)

            if(getRawType(innerType) != Result::class.java)
                throw IllegalArgumentException("Supplier return type must be parameterized as Supplier<Result<Foo>> or Supplier<Result<? extends Foo>>")

            val dataType = getParameterUpperBound(0, innerType as ParameterizedType)
            // 获取Response<?>的<?>的类型
            if(getRawType(dataType) != Response::class.java){
                // dataType, e.g. User, becomes the response type, so Retrofit's converter decodes
                // the body straight into it.
                return BodyCallAdapter<Type>(dataType)
            }

            if(dataType !is ParameterizedType)
                throw IllegalArgumentException("Response must be parameterized as Response<Foo> or Response<? extends Foo>")

            //得到Response<xxx>中的xxx
            val bodyType = getParameterUpperBound(0, dataType)

            // The adapter reports the body type rather than Response, because Retrofit converts
            // only the body and wraps it in Response itself.
            return ResponseCallAdapter<Type>(bodyType)
        }

        return null
    }

    private class BodyCallAdapter<R: Type>(private val responseType: R): CallAdapter<R, Supplier<Result<R>>>{
        override fun adapt(call: Call<R>?): Supplier<Result<R>> {
            return object : Supplier<Result<R>>{
                override fun get(): Result<R> {
                    return if(call != null){
                        try {
                            // A Call can execute only once, so each get() runs a fresh clone and
                            // the original stays reusable.
                            val response = call.clone().execute()
                            if(response.isSuccessful){
                                //成功时返回body，body为null时返回Result.absent
                                Result.absentIfNull(response.body())
                            }else{
                                // HttpException keeps the response, so consumers can still read
                                // the status code and error body.
                                Result.failure(HttpException(response))
                            }
                        }catch (ex: IOException){
                            Result.failure(ex)
                        }
                    }else{
                        // A null call yields a failure that carries no exception.
                        Result.failure()
                    }
                }

            }
        }

        override fun responseType(): Type {
            return responseType
        }
    }

    private class ResponseCallAdapter<R: Type> (private val responseType: R): CallAdapter<R, Supplier<Result<Response<R>>>> {

        override fun adapt(call: Call<R>?): Supplier<Result<Response<R>>> {
            return object : Supplier<Result<Response<R>>> {
                override fun get(): Result<Response<R>> {
                    return if(call != null){
                        try{
                            val response = call.clone().execute()
                            if(response.isSuccessful){
                                //成功时返回Result.present
                                Result.absentIfNull(response)
                            }else{
                                Result.failure(HttpException(response))
                            }
                        }catch (ex: IOException){
                            Result.failure(ex)
                        }
                    }else{
                        Result.failure()
                    }
                }

            }
        }

        override fun responseType(): Type {
            return responseType
        }

    }

}
