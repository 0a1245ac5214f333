package data

/**
 * State of data loaded from the cloud or the database.
 */
enum class ResourceState { Waiting, Loading, Success, NetworkError, ServerError, ClientError, UnknownError }

/**
 * Data with the state of its loading: data may be present while loading or after an error (the
 * cached value), and message holds the error text when there is one.
 */
data class Resource<out T>(val state: ResourceState, val data: T? = null, val message: String? = null)
