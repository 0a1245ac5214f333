/*
 * Failure result carrying the message text read from a server error envelope.
 */
package api

class ApiMessageError<T>(val errorMessage: String) : ApiResult<T>()
