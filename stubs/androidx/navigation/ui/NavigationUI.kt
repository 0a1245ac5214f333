// Stand-in for androidx.navigation:navigation-ui 2.7.7 (NavigationUI), which no registry here serves.
// Only the members the app calls; built on the real navigation-runtime NavController.
package androidx.navigation.ui

import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController

object NavigationUI {

    /**
     * On a top-level destination with an openable layout, opens it; otherwise pops up through the
     * NavController, and when that fails asks the configuration's fallback listener.
     */
    @JvmStatic
    fun navigateUp(navController: NavController, configuration: AppBarConfiguration): Boolean {
        val openable = configuration.openableLayout
        val current = navController.currentDestination
        if (openable != null && current != null && configuration.isTopLevelDestination(current)) {
            openable.open()
            return true
        }
        return navController.navigateUp() ||
            configuration.fallbackOnNavigateUpListener?.onNavigateUp() ?: false
    }

    /**
     * Keeps the toolbar's title (from the destination's label) and its navigation icon (drawer on
     * top-level destinations with an openable layout, none on other top-level ones, up arrow
     * elsewhere) in step with the NavController, and sends navigation clicks to [navigateUp].
     */
    @JvmStatic
    fun setupWithNavController(
        toolbar: Toolbar,
        navController: NavController,
        configuration: AppBarConfiguration = AppBarConfiguration(navController.graph)
    ) {
        navController.addOnDestinationChangedListener(ToolbarDestinationListener(toolbar, configuration))
        toolbar.setNavigationOnClickListener { navigateUp(navController, configuration) }
    }
}
