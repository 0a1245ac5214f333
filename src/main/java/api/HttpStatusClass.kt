/*
 * Status code ranges, inclusive at both ends; ServerError spans 500 through 599.
 */
package api

enum class HttpStatusClass(val value: IntRange) {
    Informational(100..199),
    Successful(200..299),
    Redirection(300..399),
    ClientError(400..499),
    ServerError(500..599),
}
