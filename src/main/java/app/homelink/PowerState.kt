/*
 * Power state as an integer code: OFF is 0, ON 1.
 */
package app.homelink

/**
 * Power state
 */
enum class PowerState constructor(val value: Int) {

    OFF(0),
    ON(1),

}
