// Stand-in for androidx.navigation:navigation-ui 2.7.7 (AppBarConfiguration), which no registry here serves.
// Only the members the app calls.
package androidx.navigation.ui

import androidx.customview.widget.Openable
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph
import androidx.navigation.NavGraph.Companion.findStartDestination

/** Which destinations are top level (no up arrow), the drawer to open there, and the up fallback. */
class AppBarConfiguration private constructor(
    val topLevelDestinations: Set<Int>,
    val openableLayout: Openable?,
    val fallbackOnNavigateUpListener: OnNavigateUpListener?
) {
    /** Up handling used when [androidx.navigation.NavController.navigateUp] returns false. */
    fun interface OnNavigateUpListener {
        fun onNavigateUp(): Boolean
    }

    /** True when [destination] or one of its parents is listed; a listed graph counts only for its start destination. */
    fun isTopLevelDestination(destination: NavDestination): Boolean =
        destination.hierarchy.any { parent ->
            parent.id in topLevelDestinations &&
                (parent !is NavGraph || destination.id == parent.findStartDestination().id)
        }

    class Builder(navGraph: NavGraph) {
        private val topLevelDestinations = mutableSetOf(navGraph.findStartDestination().id)
        private var openableLayout: Openable? = null
        private var fallbackOnNavigateUpListener: OnNavigateUpListener? = null

        fun setDrawerLayout(drawerLayout: DrawerLayout?): Builder = setOpenableLayout(drawerLayout)

        fun setOpenableLayout(openableLayout: Openable?): Builder = apply { this.openableLayout = openableLayout }

        fun setFallbackOnNavigateUpListener(listener: OnNavigateUpListener?): Builder =
            apply { fallbackOnNavigateUpListener = listener }

        fun build(): AppBarConfiguration =
            AppBarConfiguration(topLevelDestinations.toSet(), openableLayout, fallbackOnNavigateUpListener)
    }
}

/** The start destination of [navGraph] is the only top-level destination. */
@Suppress("FunctionName")
fun AppBarConfiguration(
    navGraph: NavGraph,
    drawerLayout: Openable? = null,
    fallbackOnNavigateUpListener: () -> Boolean = { false }
): AppBarConfiguration = AppBarConfiguration.Builder(navGraph)
    .setOpenableLayout(drawerLayout)
    .setFallbackOnNavigateUpListener(fallbackOnNavigateUpListener)
    .build()
