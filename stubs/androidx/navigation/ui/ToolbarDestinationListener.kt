// Part of the stand-in for androidx.navigation:navigation-ui 2.7.7: the destination listener that
// setupWithNavController adds for a Toolbar.
package androidx.navigation.ui

import android.os.Bundle
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.navigation.FloatingWindow
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import java.lang.ref.WeakReference

internal class ToolbarDestinationListener(
    toolbar: Toolbar,
    private val configuration: AppBarConfiguration
) : NavController.OnDestinationChangedListener {

    private val toolbarRef = WeakReference(toolbar)
    private val openableRef = configuration.openableLayout?.let { WeakReference(it) }
    private var arrow: DrawerArrowDrawable? = null

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        val toolbar = toolbarRef.get()
        // A gone toolbar or drawer ends this listener.
        if (toolbar == null || (openableRef != null && openableRef.get() == null)) {
            controller.removeOnDestinationChangedListener(this)
            return
        }
        if (destination is FloatingWindow) return
        destination.label?.let { toolbar.title = fillIn(it, arguments) }
        val topLevel = configuration.isTopLevelDestination(destination)
        if (topLevel && openableRef == null) {
            toolbar.navigationIcon = null
            return
        }
        val icon = arrow ?: DrawerArrowDrawable(toolbar.context).also { arrow = it }
        // progress 0 draws the drawer symbol, 1 the up arrow.
        icon.progress = if (topLevel) 0f else 1f
        // The library animates the arrow's progress from the second destination change onward, but
        // this stub sets it at once. On top-level destinations the library also sets an "open
        // drawer" content description, where this stub clears it.
        toolbar.navigationIcon = icon
        toolbar.navigationContentDescription =
            if (topLevel) null else toolbar.context.getString(androidx.appcompat.R.string.abc_action_bar_up_description)
    }

    /** Replaces each {name} in a label with that argument's value. */
    private fun fillIn(label: CharSequence, arguments: Bundle?): String =
        Regex("\\{(.+?)\\}").replace(label) { match ->
            val name = match.groupValues[1]
            require(arguments != null && arguments.containsKey(name)) { "Could not find $name in $arguments to fill label $label" }
            @Suppress("DEPRECATION")
            "${arguments.get(name)}"
        }
}
