/*
 * Result for a response with no body or status 204, carrying nothing.
 */
package api

class EmptyResult<T> : ApiResult<T>() {

}
