/*
 * Implements NimbusCall over a Retrofit Call. enqueue wraps the caller's callback in
 * ExecutorCallback with the stored executor, while execute runs the request on the calling thread.
 */
package nimbus

import android.util.Log
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import retrofit2.Call
import retrofit2.Response
import java.util.concurrent.Executor

/**
 * A simple Nimbus API call wrapper.
 */
class NimbusCallImpl<T>(
  private val call: Call<NimbusResponseEnvelope<T?>>,
  private val executor: Executor?
) : NimbusCall<NimbusResponseEnvelope<T?>> {

  private val tag = NimbusCallImpl::class.java.simpleName

  override fun enqueue(
    callback: NimbusCall.Callback<NimbusResponseEnvelope<T?>>
  ) {
    call.enqueue(
      ExecutorCallback(
        callback,
        executor
      )
    )
  }

  override fun execute(): Response<NimbusResponseEnvelope<T?>>? {
    return try {
      // Any thrown exception is logged and becomes null. An HTTP error status does not throw, so
      // it still returns a Response.
      call.execute()
    } catch (e: Exception) {
      Log.e(
        tag,
        "Unexpected exception while making synchronous HTTP request:\n${e.localizedMessage}"
      )
      return null
    }
  }
}
