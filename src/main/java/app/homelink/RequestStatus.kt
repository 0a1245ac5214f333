package app.homelink

/** The status of a request  */
enum class RequestStatus constructor(val value: Int) {

    /** Idle, no request */
    IDLE(0),
    /** A request is pending */
    REQUEST_PENDING(1),
    /** The request was successful */
    REQUEST_SUCCESSFUL(2),
    /** The request was not successful */
    REQUEST_FAILED(3),

}
