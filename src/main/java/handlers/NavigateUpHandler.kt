package handlers

/**
 * Implemented by a fragment shown in the main nav host that wants to hear of a navigate-up before
 * NavigationUI pops the stack.
 */
interface NavigateUpHandler {
    fun handleNavigateUp()
}
