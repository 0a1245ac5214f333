package api

/**
 * Each constant holds the same string in its annotation and in value; change both together.
 */
enum class GrantType(val value: String) {
    @q4.c_2("password") PASSWORD("password"),
    @q4.c_2("refresh_token") REFRESH("refresh_token")
}
