package com.dortefen.homelink.connect.view.fragment.inMirror

/**
 * Fallback navigate-up listener for the toolbar's [AppBarConfiguration]; it never handles navigate-up.
 */
internal object NavigateUpFallback : () -> Boolean {
    /**
     * Stateless, so one shared instance serves every toolbar here.
     */
    override fun invoke(): Boolean = false
}
