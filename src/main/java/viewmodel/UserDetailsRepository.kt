package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import api.ApiMessageError
import api.ApiResult
import api.EmptyResult
import api.NetworkError
import api.NimbusApiClient
import api.ServerConnectionError
import api.Success
import api.UnknownError
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import data.Resource
import data.ResourceState

/**
 * The signed-in user's details: fetched from the cloud (GET users/me) and kept in the UserDetails
 * table. Each call gives a new LiveData that goes Loading, then Success or one of the error states.
 * Error states carry the stored details, if any, so a screen can still show them.
 */
class UserDetailsRepository {
    private val database = HomeLinkConnectApp.instance.core.database
    private val userDetailsDao = database.userDetailsDao

    /**
     * @param force fetch from the cloud even when details are stored; without it a stored row is
     * served as it is and the cloud is asked only while the table is empty.
     */
    fun getUserDetails(force: Boolean): LiveData<Resource<UserDetails>> {
        val result = MediatorLiveData<Resource<UserDetails>>(Resource(ResourceState.Loading))
        val stored = userDetailsDao.getUserDetails()
        result.addSource(stored) { cached ->
            // Only the first read decides; the fetched details reach the table through insert.
            result.removeSource(stored)
            if (!force && cached != null) {
                result.value = Resource(ResourceState.Success, cached)
            } else {
                fetch(result, cached)
            }
        }
        return result
    }

    private fun fetch(result: MediatorLiveData<Resource<UserDetails>>, cached: UserDetails?) {
        result.value = Resource(ResourceState.Loading, cached)
        val response = NimbusApiClient.api.getUserDetails()
        result.addSource(response) { apiResult ->
            result.removeSource(response)
            result.value = toResource(apiResult, cached)
        }
    }

    private fun toResource(
        apiResult: ApiResult<NimbusResponseEnvelope<UserDetails>>?,
        cached: UserDetails?
    ): Resource<UserDetails> = when (apiResult) {
        is Success -> {
            val userDetails = apiResult.body.data
            // Room forbids writes on the main thread.
            database.queryExecutor.execute { userDetailsDao.insert(userDetails) }
            Resource(ResourceState.Success, userDetails)
        }
        is ApiMessageError -> Resource(ResourceState.ClientError, cached, apiResult.errorMessage)
        is ServerConnectionError -> Resource(ResourceState.ServerError, cached, apiResult.errorMessage)
        is NetworkError -> Resource(ResourceState.NetworkError, cached, apiResult.errorMessage)
        is UnknownError -> Resource(ResourceState.UnknownError, cached, apiResult.errorMessage)
        is EmptyResult, null -> Resource(ResourceState.UnknownError, cached)
    }
}
