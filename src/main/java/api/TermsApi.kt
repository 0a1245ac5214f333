package api

import com.dortefen.homelink.connect.model.TermsDates

import retrofit2.Call
import retrofit2.http.GET

/**
 * Retrofit interface; the path is relative to the base URL set in TermsApiClient.
 */
interface TermsApi {
    /**
     *  Get current Terms and Privacy effective dates.
     */
    @GET("api/tos-privacy-dates")
    fun fetchTermsDates() : Call<TermsDates>
}
