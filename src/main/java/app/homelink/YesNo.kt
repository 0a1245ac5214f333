/*
 * A yes or no answer as an integer: NO 0, YES 1.
 */
package app.homelink

/**
 * Yes/No
 */
enum class YesNo constructor(val value: Int) {

    NO(0),
    YES(1),

}
