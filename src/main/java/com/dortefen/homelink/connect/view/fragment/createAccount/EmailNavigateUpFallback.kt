package com.dortefen.homelink.connect.view.fragment.createAccount

/**
 * Navigate-up fallback that never handles the navigation.
 * */
internal object EmailNavigateUpFallback : () -> Boolean {
    /**
     * Returning false reports the up action as not handled.
     */
    override fun invoke(): Boolean = false
}
