/*
 * Lets Retrofit service methods return LiveData<ApiResult<T>>. The Factory checks the declared
 * return type and extracts T, and the adapter wraps each Call in a LiveDataCall. That LiveData
 * enqueues the request the first time it becomes active, then posts one ApiResult chosen by HTTP
 * status range, or a network issue on failure.
 */
package livedata

import androidx.lifecycle.LiveData
import api.ApiResult
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

class LiveDataCallAdapter<T : Any>(private val responseType: Type) : CallAdapter<T?, LiveData<ApiResult<T?>>> {

    override fun responseType(): Type {
        return responseType
    }

    override fun adapt(call: Call<T?>): LiveData<ApiResult<T?>> {
        return LiveDataCall(call)
    }

    class Factory : CallAdapter.Factory() {

        override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            // Returning null lets Retrofit try the next factory for return types that are not
            // LiveData.
            if (getRawType(returnType) != LiveData::class.java) {
                return null
            }

            // For LiveData<ApiResult<User>>, type is ApiResult<User>, and resultType below becomes
            // User, the type Retrofit's converter decodes.
            val type = getParameterUpperBound(0, returnType as ParameterizedType)
            if (getRawType(type) != ApiResult::class.java) {
                throw IllegalArgumentException("type must be a resource")
            }

            if (type !is ParameterizedType) {
                throw IllegalArgumentException("resource must be parameterized")
            }

            val resultType = getParameterUpperBound(0, type)
            // The type argument is Any because the real body type is known only at runtime,
            // through resultType.
            return LiveDataCallAdapter<Any>(resultType)
        }
    }

    class LiveDataCall<T : Any>(private val call: Call<T?>) : LiveData<ApiResult<T?>>() {

        /**
         * Ensures the Call is enqueued once, even when observers leave and return, since onActive
         * may run many times.
         */
        private val started = AtomicBoolean(false)

        /**
         * postValue may be called from any thread and delivers the value to observers on the main
         * thread.
         */
        private fun postResult(result: ApiResult<T?>) {
            this.postValue(result)
        }

        override fun onActive() {
            super.onActive()

            // Only the first activation starts the request.
            if (started.compareAndSet(false, true)) {
                call.enqueue(object : Callback<T?> {
                    override fun onResponse(call: Call<T?>, response: Response<T?>) {
                        // Codes outside 200..599, such as 1xx or 3xx, fall through to
                        // unknownIssue.
                        when(response.code()) {
                            in 200..299 -> {
                                postResult(ApiResult.factory.fromResponse(response))
                            }
                            in 400..499 -> {
                                postResult(ApiResult.factory.fromEnvelope(response))
                            }
                            in 500..599 -> {
                                postResult(ApiResult.factory.serverIssue())
                            }
                            else -> {
                                postResult(ApiResult.factory.unknownIssue())
                            }
                        }
                    }

                    // Retrofit reports transport errors and body conversion errors here, and both
                    // become a network issue.
                    override fun onFailure(call: Call<T?>, throwable: Throwable) {
                        postResult(ApiResult.factory.networkIssue())
                    }
                })
            }
        }
    }
}
