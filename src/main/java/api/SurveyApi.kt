/*
 * Retrofit interface with one GET, resolved against SurveyApiClient's base URL.
 */
package api

import com.dortefen.homelink.connect.model.SurveyList

import retrofit2.Call
import retrofit2.http.GET

interface SurveyApi {

    @GET("survey.example/surveysparrow.json")
    fun fetchSurvey(): Call<SurveyList>
}
