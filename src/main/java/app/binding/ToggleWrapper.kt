package app.binding

import kotlin.jvm.internal.FunctionAdapter
import q0.b_2

/**
 * Adapts a function returning a Boolean to the listener interface; instances are equal when they
 * wrap the same function.
 */
class ToggleWrapper(private val source: () -> Boolean) : b_2.b_3, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> {
        return source
    }
    
    override fun b(): Boolean {
        return source()
    }
    
    /**
     * Matches any listener adapter wrapping the same function, a SwitchWrapper included.
     */
    override fun equals(other: Any?): Boolean {
        return other is b_2.b_3 && other is FunctionAdapter && this.getFunctionDelegate() == other.getFunctionDelegate()
    }
    
    /**
     * Uses the delegate's hash to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return this@ToggleWrapper.getFunctionDelegate().hashCode()
    }
}
