/*
 * Failure result for connection problems, as built by ApiResult.networkIssue.
 */
package api

class NetworkError<T>(val errorMessage: String) : ApiResult<T>()
