/*
 * Builds the Retrofit SurveyApi with Gson conversion over a plain OkHttp client. The client has a
 * 20 second read timeout and body logging outside production, and it has none of the auth or retry
 * interceptors that NimbusApiClient adds.
 */
package api

import com.dortefen.homelink.connect.HomeLinkConnectApp

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

object SurveyApiClient {

    val api = createApi()

    private fun createApi(): SurveyApi {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)

        // Disable logging for production environment.
        if (com.dortefen.homelink.connect.BuildConfig.FLAVOR != HomeLinkConnectApp.Environment.PROD.value) {
            client.addInterceptor(loggingInterceptor)
        }

        // The relative path of fetchSurvey has no leading slash and is appended to this host, so
        // the base URL needs no path of its own.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://s3.us-east-2.amazonaws.com")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client.build())
            .build()

        return retrofit.create(SurveyApi::class.java)
    }
}
