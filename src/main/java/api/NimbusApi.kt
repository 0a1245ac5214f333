/*
 * Declares the cloud endpoints for devices, buttons, sessions, connections, compatibility and the
 * signed-in user, which Retrofit implements in NimbusApiClient. Each X-HLC header is a marker for
 * NimbusAuthInterceptor rather than data for the server. Auth makes the interceptor refresh a
 * missing token and add a Bearer Authorization header, and Compatibility makes it run a
 * compatibility check; the interceptor then strips the header before sending. Most methods return
 * NimbusCall of a NimbusResponseEnvelope, and getUserDetails alone returns LiveData.
 */
package api

import androidx.lifecycle.LiveData

import com.dortefen.homelink.connect.model.nimbus.Button
import com.dortefen.homelink.connect.model.nimbus.CloudDevice
import com.dortefen.homelink.connect.model.nimbus.Compatibility
import com.dortefen.homelink.connect.model.nimbus.PlatformConnection
import com.dortefen.homelink.connect.model.nimbus.Session
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.dortefen.homelink.connect.model.nimbus.request.CreateButtonRequest
import com.dortefen.homelink.connect.model.nimbus.request.CreateCloudDeviceRequest
import com.dortefen.homelink.connect.model.nimbus.request.CreateSessionRequest
import com.dortefen.homelink.connect.model.nimbus.request.UpdateCloudDeviceRequest
import com.dortefen.homelink.connect.model.nimbus.request.UpdateUserRequest
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope

import nimbus.NimbusCall

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NimbusApi {

    /**
     * Paths start with a slash, so Retrofit resolves them from the host root of the base URL.
     */
    @Headers("X-HLC: Auth")
    @GET("/api/v2/devices")
    fun listDevices(): NimbusCall<NimbusResponseEnvelope<List<CloudDevice>>>

    /**
     * The type argument fills the {type} path segment, and the request object is written as the
     * JSON body by the Gson converter.
     */
    @Headers("X-HLC: Auth")
    @POST("/api/v2/sessions/{type}")
    fun createSession(
        @Path("type") type: String,
        @Body data: CreateSessionRequest
    ): NimbusCall<NimbusResponseEnvelope<Session>>

    /**
     * Trigger a button on a device.
     */
    @Headers("X-HLC: Auth")
    @POST("/services/v2/trigger/{device_id}/{button_id}")
    fun triggerButton(
        @Path("device_id") deviceId: String,
        @Path("button_id") buttonId: String
    ): NimbusCall<NimbusResponseEnvelope<List<Any>>>

    @GET("/api/v2/users/me/connections")
    @Headers("X-HLC: Auth")
    fun listConnections(): NimbusCall<NimbusResponseEnvelope<List<PlatformConnection>>>

    /**
     * Retrofit asks its call adapter factories in registration order for this LiveData type and
     * uses the first that accepts it.
     */
    @GET("/api/v2/users/me")
    @Headers("X-HLC: Auth")
    fun getUserDetails(): LiveData<ApiResult<NimbusResponseEnvelope<UserDetails>>>

    @Headers("X-HLC: Auth")
    @POST("/api/v2/devices")
    fun createDevice(@Body data: CreateCloudDeviceRequest): NimbusCall<NimbusResponseEnvelope<CloudDevice>>

    /**
     * The list is sent as one JSON array, so several buttons are created for the device in a
     * single request.
     */
    @Headers("X-HLC: Auth")
    @POST("/api/v2/devices/{id}/buttons")
    fun createButtons(
        @Path("id") deviceId: String,
        @Body data: List<CreateButtonRequest>
    ): NimbusCall<NimbusResponseEnvelope<List<Button>>>

    @Headers("X-HLC: Auth")
    @PUT("/api/v2/devices/{id}")
    fun updateDevice(
        @Path("id") deviceId: String,
        @Body data: UpdateCloudDeviceRequest
    ): NimbusCall<NimbusResponseEnvelope<CloudDevice>>

    /**
     * Without the Auth marker no token refresh runs and no Authorization header is added; os,
     * version and variant become query parameters.
     */
    @Headers("X-HLC: Compatibility")
    @GET("/api/v2/compatibility")
    fun getCompatibility(
        @Query("os") os: String,
        @Query("version") version: String,
        @Query("variant") variant: String
    ): NimbusCall<NimbusResponseEnvelope<Compatibility>>

    @Headers("X-HLC: Auth")
    @GET("/api/v2/devices/{id}/buttons")
    fun listButtons(@Path("id") deviceId: String): NimbusCall<NimbusResponseEnvelope<List<Button>>>

    @Headers("X-HLC: Auth")
    @DELETE("/api/v2/devices/{id}")
    fun deleteDevice(@Path("id") deviceId: String): NimbusCall<NimbusResponseEnvelope<CloudDevice>>

    /**
     * Update user details of the authenticated user.
     */
    @Headers("X-HLC: Auth")
    @PUT("/api/v2/users/me")
    fun updateUser(
        @Body updateUserRequest: UpdateUserRequest
    ): NimbusCall<NimbusResponseEnvelope<UserDetails>>

    /**
     * Delete the authenticated user.
     */
    @Headers("X-HLC: Auth")
    @DELETE("/api/v2/users/me")
    fun deleteUser(
    ): NimbusCall<NimbusResponseEnvelope<UserDetails>>

}
