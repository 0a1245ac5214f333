/*
 * Named status codes; value is compared against the numeric Response.code.
 */
package api

enum class HttpStatus(val value: Int) {
    OK(200),
    BadRequest(400),
    Unauthorized(401),
    Forbidden(403),
    NotFound(404)
}
