/*
 * Codes 1 and 2 enter and exit connected programming; 0 is NOT_USED.
 */
package app.homelink

/**
 * Programming action
 */
enum class ProgrammingAction constructor(val value: Int) {

    NOT_USED(0),
    ENTER_CONNECTED_PROGRAMMING(1),
    EXIT_CONNECTED_PROGRAMMING(2),

}
