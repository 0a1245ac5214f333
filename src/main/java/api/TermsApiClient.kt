/*
 * Builds the Retrofit TermsApi the same way, with Gson conversion, a 20 second read timeout, body
 * logging only outside production, and no auth or retry interceptors.
 */
package api

import com.dortefen.homelink.connect.HomeLinkConnectApp

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

object TermsApiClient {

    val api = createApi()

    private fun createApi(): TermsApi {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)

        // Disable logging for production environment.
        if (com.dortefen.homelink.connect.BuildConfig.FLAVOR != HomeLinkConnectApp.Environment.PROD.value) {
            client.addInterceptor(loggingInterceptor)
        }

        // The relative path of fetchTermsDates, with no leading slash, resolves beneath this base
        // URL's trailing slash.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://site.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client.build())
            .build()

        return retrofit.create(TermsApi::class.java)
    }
}
