package app.binding

import kotlin.jvm.internal.FunctionAdapter
import androidx.navigation.ui.AppBarConfiguration

/**
 * Adapts a function returning a Boolean to the listener interface; instances are equal when they
 * wrap the same function.
 */
class ToggleWrapper(private val source: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> {
        return source
    }
    
    override fun onNavigateUp(): Boolean {
        return source()
    }
    
    /**
     * Matches any listener adapter wrapping the same function, a SwitchWrapper included.
     */
    override fun equals(other: Any?): Boolean {
        return other is AppBarConfiguration.OnNavigateUpListener && other is FunctionAdapter && this.getFunctionDelegate() == other.getFunctionDelegate()
    }
    
    /**
     * Uses the delegate's hash to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return this@ToggleWrapper.getFunctionDelegate().hashCode()
    }
}
