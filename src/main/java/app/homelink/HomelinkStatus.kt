package app.homelink

/**
 * The status of the HomeLink unit
 *
 * @property programmingState  Programming state of the HomeLink unit
 * @property doorStatus        Door status of the selected channel
 * @property channel           Current channel number selected on the HomeLink unit
 * @property inhibit           Inhibit state
 * @property error             Error code
 */
class HomelinkStatus {
    /** Programming state of the HomeLink unit  */
    var programmingState: ProgrammingState = ProgrammingState.NONE
        /**
         * Only code inside this class can change these status fields; callers read them.
         */
        private set
    
    /** Door status of the selected channel  */
    var doorStatus: DoorStatus = DoorStatus.NONE
        private set
    
    /** Current channel number selected on the HomeLink unit  */
    var channel: ChannelNumber = ChannelNumber.CHANNEL_15_DO_NOT_CARE
        /**
         * Defaults to CHANNEL_15_DO_NOT_CARE (15), not CHANNEL_0, until a channel is set.
         */
        private set
    
    /** Button state  */
    private var button: ButtonStatus = ButtonStatus.BUTTON_INACTIVE
     
    /** Error code  */
    var error: ErrorStatus = ErrorStatus.NO_ERROR
        private set
    
    /** Inhibit state  */
    var inhibit: InhibitState = InhibitState.NONE
        private set
    
    /** The status of the button including if it is active and if it has an RF capability  */
    class ButtonState {
        /**
         * Same 0 and 1 values as ButtonStatus, kept as a separate type.
         */
        enum class ButtonActivity constructor(val value: Int) {
            BUTTON_INACTIVE(0), BUTTON_ACTIVE(1),
        }
        
        enum class RfCapabilityFlag constructor(val value: Int) {
            BUTTON_DOES_NOT_HAVE_RF(0), BUTTON_HAS_RF(1),
        }
        
        /** The button activity state  */
        var activity: ButtonActivity = ButtonActivity.BUTTON_INACTIVE
        /** Does the button have RF capability */
        var rfCapability: RfCapabilityFlag = RfCapabilityFlag.BUTTON_DOES_NOT_HAVE_RF
    }
    
    /** Programming state of the HomeLink unit
     */
    enum class ProgrammingState constructor(val value: Int) {
        NONE(0),
        WIRELESS_DIAGNOSTIC(1),
        TX_FIX_CODE(2),
        TX_ROLLING_CODE(3),
        PROGRAMMED_FIX_CODE(4),
        PROGRAMMED_ROLLING_CODE(5),
        WAIT(6),
        PROGRAMMING(7),
        URD_RECEIVER_MODE(8),
        URD_RECEIVER_MODE_2(9),
        /**
         * Declared before PROGRAMMING_TIMEOUT but valued 11 against 10, so ordinal and value
         * differ from here on; map codes by value, never by ordinal.
         */
        PROGRAMMING_ABORT(11),
        PROGRAMMING_TIMEOUT(10),
        ERASED(12),
        FEATURE_INHIBIT(13),
        SECURITY_ERROR(14),
        SECURITY_EXIT(15),
        CONNECTED_PROGRAMMING(16),
        CONNECTED_TRANSMIT(17),
    }
    
    /** Door status of the selected channel  */
    enum class DoorStatus constructor(val value: Int) {
        /**
         * Every value from 0 to 15 has an entry, the RESERVED ones included, so any code in that
         * range maps to a state.
         */
        NONE(0),
        OPENING(1),
        CLOSING(2),
        OPEN(3),
        CLOSED(4),
        STOP(5),
        OUT_OF_RANGE(6),
        SYNC_OK(7),
        AWAITING_SYNC(8),
        AWAITING_GARAGE_DOOR_STATUS(9),
        RESERVED_A(10),
        RESERVED_B(11),
        RESERVED_C(12),
        RESERVED_D(13),
        RESERVED_E(14),
        TWO_WAY_NOT_SUPPORTED(15),
        
    }
    
    /** Current channel number selected on the HomeLink unit  */
    enum class ChannelNumber constructor(val value: Int) {
        /**
         * Values equal the ordinals, CHANNEL_99 included with value 9.
         */
        CHANNEL_0(0),
        CHANNEL_1(1),
        CHANNEL_2(2),
        CHANNEL_3(3),
        CHANNEL_4(4),
        CHANNEL_5(5),
        CHANNEL_6(6),
        CHANNEL_7(7),
        CHANNEL_8(8),
        CHANNEL_99(9),
        CHANNEL_10(10),
        CHANNEL_11(11),
        CHANNEL_12(12),
        CHANNEL_13(13),
        CHANNEL_14(14),
        CHANNEL_15_DO_NOT_CARE(15),
    }
    
    /** Button on the HomeLink unit  */
    enum class ButtonStatus constructor(val value: Int) {
        BUTTON_INACTIVE(0), BUTTON_ACTIVE(1),
    }
    
    /** Error status  */
    enum class ErrorStatus constructor(val value: Int) {

        NO_ERROR(0),
        ERROR(1),
        
    }
    
    /** Inhibit state  */
    enum class InhibitState constructor(val value: Int) {
        
        /**
         * Every value from 0x0 to 0xF has an entry, so any code in that range maps to a state.
         */
        NONE(0x0),
        PARTIAL_INHIBIT_1(0x1),
        PARTIAL_INHIBIT_2(0x2),
        FULL(0x3),
        RESERVED_4(0x4),
        RESERVED_5(0x5),
        RESERVED_6(0x6),
        RESERVED_7(0x7),
        RESERVED_8(0x8),
        RESERVED_9(0x9),
        RESERVED_A(0xA),
        RESERVED_B(0xB),
        RESERVED_C(0xC),
        RESERVED_D(0xD),
        RESERVED_E(0xE),
        RESERVED_F(0xF),
        
    }
    
}
