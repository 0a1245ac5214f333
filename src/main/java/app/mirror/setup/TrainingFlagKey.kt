package app.mirror.setup

import androidx.navigation.ui.AppBarConfiguration
import kotlin.jvm.internal.FunctionAdapter

// Wraps a () -> Boolean as a navigate-up listener; equality and hash follow the wrapped function
class TrainingFlagKey(private val function : () -> Boolean) : AppBarConfiguration.OnNavigateUpListener,FunctionAdapter {
    override fun getFunctionDelegate() : Function<*> = function
    override fun onNavigateUp() : Boolean = function()
    /**
     * Any OnNavigateUpListener that is also a FunctionAdapter can match, so wrappers of different
     * classes around the same function compare equal.
     */
    override fun equals(other : Any?) : Boolean = other is AppBarConfiguration.OnNavigateUpListener&&other is FunctionAdapter&&this.getFunctionDelegate() == other.getFunctionDelegate()
    override fun hashCode() : Int = this.getFunctionDelegate().hashCode()
}
