/*
 * Adapts a no-argument Boolean function into an AppBarConfiguration.OnNavigateUpListener whose
 * onNavigateUp returns that function's result. Equality and hash code follow the wrapped function,
 * so two holders of one function compare equal.
 */
package holder

import kotlin.jvm.internal.FunctionAdapter
import androidx.navigation.ui.AppBarConfiguration

class ValueHolder(private val value: Function0<Boolean>) : AppBarConfiguration.OnNavigateUpListener, FunctionAdapter {
    override fun onNavigateUp(): Boolean {
        return value.invoke()
    }

    override fun getFunctionDelegate(): Function<*> = value

    override fun equals(other: Any?): Boolean {
        return if (other is AppBarConfiguration.OnNavigateUpListener && other is FunctionAdapter) functionDelegate == other.functionDelegate else false
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
