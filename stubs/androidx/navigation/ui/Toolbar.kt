// Stand-in for androidx.navigation:navigation-ui(-ktx) 2.7.7 Toolbar.setupWithNavController, which no
// registry here serves.
package androidx.navigation.ui

import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController

/** See [NavigationUI.setupWithNavController]. */
fun Toolbar.setupWithNavController(
    navController: NavController,
    configuration: AppBarConfiguration = AppBarConfiguration(navController.graph)
) {
    NavigationUI.setupWithNavController(this, navController, configuration)
}
