/*
 * Successful result wrapping the non-null body taken by fromResponse.
 */
package api

class Success<T>(val body: T) : ApiResult<T>()
