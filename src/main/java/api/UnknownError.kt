/*
 * Fallback failure result, built by unknownIssue when no server message is readable.
 */
package api

class UnknownError<T>(val errorMessage: String) : ApiResult<T>()
