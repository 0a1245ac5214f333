/*
 * Eight compass directions as integer codes 0x20 apart, N 0 through NW 0xE0.
 */
package app.homelink

/**
 * Direction in a compass
 */
enum class CompassPoint constructor(val value: Int) {
    COMP_N(0),
    COMP_NE(0x20),
    COMP_E(0x40),
    COMP_SE(0x60),
    COMP_S(0x80),
    COMP_SW(0xA0),
    COMP_W(0xC0),
    COMP_NW(0xE0),
    COMP_XX(0xF0),
}
