/*
 * Describes a call that runs either asynchronously, reporting through Callback, or synchronously
 * through execute. Callback separates server errors, parsed client-error envelopes, successful
 * non-null data and network failures.
 */
package nimbus

import android.app.PendingIntent
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import retrofit2.Response

interface NimbusCall<T> {

  fun enqueue(
    callback: Callback<T>
  )

  fun execute(): Response<T>?

  interface Callback<T> {

    fun onServerError(response: Response<*>)

    fun onFailure(t: Throwable)

    fun onError(
      response: Response<T>,
      envelope: NimbusErrorEnvelope
    )

    @Throws(PendingIntent.CanceledException::class)
    fun onSuccess(
      response: Response<T>,
      data: T & Any
    )

    fun onNetworkFailure(t: Throwable)
  }
}
