/*
 * Lets Retrofit service methods declare NimbusCall as their return type. get recognises such types
 * and reads the body type from the type argument. It returns an adapter that wraps each Retrofit
 * Call in a NimbusCallImpl using Retrofit's callback executor.
 */
package nimbus

import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor

class NimbusCallAdapterFactory: CallAdapter.Factory() {

  override fun get(
    returnType: Type,
    annotations: Array<Annotation>,
    retrofit: Retrofit
  ): CallAdapter<*, *>? {
    // Returning null tells Retrofit this factory does not handle the type, so another factory may.
    if (getRawType(returnType) != NimbusCall::class.java)
      return null

    // Confirm NimbusCall generic type
    if (returnType !is ParameterizedType)
      throw IllegalStateException(
        "NimbusCall must have generic type (e.g., NimbusCall<ResponseBody>)"
      )

    // For NimbusCall<NimbusResponseEnvelope<X>>, this is the envelope type that Retrofit's
    // converter must decode.
    val responseBodyType = getParameterUpperBound(0, returnType)

    // This may be null, in which case ExecutorCallback runs callbacks directly on Retrofit's
    // thread.
    val executor = retrofit.callbackExecutor()
    return NimbusResponseCallAdapter<Any>(responseBodyType, executor)
  }

  /**
   * Adapts a [Call] to [NimbusCall].
   */
  private class NimbusResponseCallAdapter<R>(
    private val responseType: Type,
    private val callbackExecutor: Executor?
  ) : CallAdapter<NimbusResponseEnvelope<R?>, NimbusCall<NimbusResponseEnvelope<R?>>> {

    // Used by retrofit2
    @Suppress("unused")
    override fun responseType(): Type {
      return responseType
    }

    override fun adapt(
      call: Call<NimbusResponseEnvelope<R?>>
    ): NimbusCall<NimbusResponseEnvelope<R?>> {
      return NimbusCallImpl(call, callbackExecutor)
    }
  }
}
