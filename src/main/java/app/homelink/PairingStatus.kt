package app.homelink

/** The device's pairing state  */
class PairingStatus {
    /**
     * Starts as NOT_PAIRED_NOT_BONDED (0) until a state is assigned.
     */
    var pairingState: BondState = BondState.NOT_PAIRED_NOT_BONDED

    /** The pairing bond state  */
    enum class BondState constructor(val value: Int) {
        /**
         * Each value equals the entry's ordinal, from 0 to 2.
         */
        NOT_PAIRED_NOT_BONDED(0), PAIRED_NOT_BONDED(1), BONDED(2);
    }

}
