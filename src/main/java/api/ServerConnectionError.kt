/*
 * Failure result for an unreachable server, as built by serverIssue.
 */
package api

class ServerConnectionError<T>(val errorMessage: String) : ApiResult<T>()
