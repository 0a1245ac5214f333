package app.dialog

import kotlin.jvm.internal.FunctionAdapter
import androidx.navigation.ui.AppBarConfiguration

/** Adapts a Boolean-returning function to [AppBarConfiguration.OnNavigateUpListener]; instances are equal when they wrap the same function. */
internal class ToggleSwitch(private val source: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener,
    FunctionAdapter {
    override fun onNavigateUp(): Boolean = source()

    override fun getFunctionDelegate(): Function<*> = source

    override fun equals(other: Any?): Boolean {
        // Matches any OnNavigateUpListener adapter wrapping the same function, even of another class, so hashCode
        // must hash only source.
        return other is AppBarConfiguration.OnNavigateUpListener && other is FunctionAdapter && getFunctionDelegate() == other.functionDelegate
    }

    override fun hashCode(): Int {
        return source.hashCode()
    }
}
