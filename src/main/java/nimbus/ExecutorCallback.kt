/*
 * Bridges a Retrofit Callback to a NimbusCall.Callback. Each response or failure is passed to the
 * executor when one is given, or otherwise handled on the thread Retrofit called from. It is then
 * routed to a callback method by HTTP status class.
 */
package nimbus

import api.HttpStatusClass
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.Executor

class ExecutorCallback<T>(
  private val callback: NimbusCall.Callback<T>,
  private val executor: Executor?
) : Callback<T> {

  override fun onResponse(call: Call<T>, response: Response<T>) {
    val runnable = Runnable {
      deliverResponse(response, this)
    }

    // A null executor means the callback runs on whichever thread Retrofit used to call
    // onResponse.
    if (executor != null) {
      executor.execute(runnable)
    } else {
      runnable.run()
    }
  }

  override fun onFailure(call: Call<T>, t: Throwable) {
    val runnable = Runnable {
      notifyFailure(this, t)
    }

    if (executor != null) {
      executor.execute(runnable)
    } else {
      runnable.run()
    }
  }

  private fun notifyFailure(
    executorCallback: ExecutorCallback<T>,
    t: Throwable
  ) {
    // Transport failures use onNetworkFailure, kept apart from onFailure, which covers unusable
    // responses.
    executorCallback.callback.onNetworkFailure(t)
  }

  private fun deliverResponse(
    response: Response<T>,
    executorCallback: ExecutorCallback<T>
  ) {
    val statusCode = response.code()

    // NOTE: There are many things that can go wrong with a response. These are the conditions
    // that we need to detect and deal with.
    //
    // 1. Non-2xx status codes
    // 2. Missing response body
    // 3. Failure when deserializing the body
    //
    when (statusCode) {
      in HttpStatusClass.Successful.value -> {
        val body = response.body()

        // A 2xx response with a null body, such as a 204, is reported through onFailure rather
        // than onSuccess.
        if (!response.isSuccessful || body == null) {
          executorCallback.callback.onFailure(
            RuntimeException("Unexpected response $response")
          )
          return
        }

        executorCallback.callback.onSuccess(response, body)
        return
      }
      in HttpStatusClass.ClientError.value -> {
        try {
          val gson = Gson()
          // Gson returns null for a null or empty error body, and that ends in onFailure.
          // Malformed JSON throws JsonSyntaxException, which is caught below and also ends in
          // onFailure.
          val errorResponse =
            gson.fromJson(response.errorBody()?.string(), NimbusErrorEnvelope::class.java)
              ?: return executorCallback.callback.onFailure(RuntimeException("Unexpected response $response"))
          executorCallback.callback.onError(response, errorResponse)
        } catch (e: JsonSyntaxException) {
          executorCallback.callback.onFailure(e)
        }
      }
      in HttpStatusClass.ServerError.value -> executorCallback.callback.onServerError(response)
      else -> {
        // Status codes that fall in none of the three classes above are reported here as failures.
        executorCallback.callback.onFailure(
          RuntimeException("Unexpected response $response")
        )
      }
    }

  }

}
