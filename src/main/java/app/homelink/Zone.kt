package app.homelink

/**
 * Compass calibration zone, 1 to 15, as the mirror's compass zone characteristic holds it.
 */
enum class Zone constructor(val value: Int) {
    ZONE_1(1),
    ZONE_2(2),
    ZONE_3(3),
    ZONE_4(4),
    ZONE_5(5),
    ZONE_6(6),
    ZONE_7(7),
    ZONE_8(8),
    ZONE_9(9),
    ZONE_10(10),
    ZONE_11(11),
    ZONE_12(12),
    ZONE_13(13),
    ZONE_14(14),
    ZONE_15(15),
}
