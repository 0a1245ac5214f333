/*
 * Builds one shared NimbusApi from an OkHttp client with a 20 second read timeout, the auth and
 * retry interceptors, and body logging outside production. Retrofit wraps that client with Gson
 * conversion and two call adapters, and the port comes from the build.
 */
package api

import com.dortefen.homelink.connect.HomeLinkConnectApp

import com.dortefen.homelink.connect.BuildConfig

import java.util.concurrent.TimeUnit

import livedata.LiveDataCallAdapter

import nimbus.NimbusCallAdapterFactory

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NimbusApiClient {
    val instance get() = this

    /**
     * Initialized on first access of the object, so every caller shares one client.
     */
    val api = createApi()

    private fun createApi(): NimbusApi {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        // Keep the bearer token out of the logs.
        loggingInterceptor.redactHeader("Authorization")

        // NimbusAuthInterceptor is added first, so its proceed calls pass through
        // RetryInterceptor, and both the first attempt and its post-401 retry get their own 5xx
        // retry.
        val client = OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(
                NimbusAuthInterceptor()
            )
            .addInterceptor(
                RetryInterceptor()
            )

        // Disable logging for production environment.
        if (BuildConfig.FLAVOR != HomeLinkConnectApp.Environment.PROD.value) {
            // Added after the auth interceptor, the logger sees the Authorization header, which is
            // why that header is redacted above.
            client.addInterceptor(loggingInterceptor)
        }

        val retrofit = Retrofit.Builder()
            .baseUrl(buildBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapter.Factory())
            .addCallAdapterFactory(NimbusCallAdapterFactory())
            .client(client.build())
            .build()

        return retrofit.create(NimbusApi::class.java)
    }

    fun buildBaseUrl() : HttpUrl {
        return HttpUrl.Builder()
            .scheme("https")
            .host("cloud.example")
            .port(BuildConfig.NIMBUS_PORT)
            .build()
    }
}
