package app.homelink

/**
 * Get or set access
 */
enum class AccessMode constructor(val value: Int) {

    /**
     * GET is 0 and SET is 1, matching each entry's ordinal.
     */
    GET(0),
    SET(1),

}
