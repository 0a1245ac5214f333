/*
 * Re-sends a request whose response has a 5xx status, pausing between attempts and closing each
 * discarded response.
 */
package api

import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        var tryCount = 0
        // MAX_RETRY is 1, so there are at most two attempts: a 503 followed by another 503 returns
        // the second 503 to the caller.
        while (tryCount < MAX_RETRY && isServerError(response)) {
            tryCount++
            // Wait 1 second.
            Thread.sleep(RETRY_DEALY_MILLI)
            // The failed response is closed before the next attempt so its connection is released.
            response.close()
            response = chain.proceed(request)
        }
        return response
    }

    /**
     * Check if an http status code is a 5xx error.
     */
    private fun isServerError(response: Response): Boolean {

        val code = response.code
        val serverError = HttpStatusClass.ServerError.value
        return code >= serverError.first && code <= serverError.last
    }

    companion object {
        private const val MAX_RETRY = 1
        private const val RETRY_DEALY_MILLI = 1000L
    }
}
