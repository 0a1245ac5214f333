package handlers

/**
 * Implemented by a fragment shown in the main nav host that reacts to the system back button.
 * MainScreenNavHostActivity calls it on every back press, also on the destinations where it blocks
 * back itself.
 */
interface BackPressHandler {
    fun onBackPressed()
}
