/*
 * Numbers the message types with codes 0 through 15, one per value with none skipped, so each code
 * fits in four bits.
 */
package app.homelink

/**
 * Identify the message type
 */
enum class MessageType constructor(val value: Int) {

    HL_STATUS(0),
    CHANNEL_LEARN(1),
    CHANNEL_ACTUATE(2),
    CHANNEL_DELETE(3),
    CHANNEL_UR_D_MODE(4),
    TW_STORED_STATUS_RECALL(5),
    TW_OPERATE(6),
    CHANNEL_NAME(7),
    CHANNEL_GPS_DATA(8),
    HLC_STATUS(9),
    TW_SYNC_STATUS(10),
    MODE_ABORT(11),
    RESERVED_C(12),
    RESERVED_D(13),
    CHANNEL_SYNC_STATUS(14),
    HL_CONFIGURATION(15),

}
