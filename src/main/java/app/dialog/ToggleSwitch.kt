package app.dialog

import kotlin.jvm.internal.FunctionAdapter
import q0.b_2

/** Adapts a Boolean-returning function to [b_2.b_3]; instances are equal when they wrap the same function. */
internal class ToggleSwitch(private val source: () -> Boolean) : b_2.b_3,
    FunctionAdapter {
    override fun b(): Boolean = source()

    override fun getFunctionDelegate(): Function<*> = source

    override fun equals(other: Any?): Boolean {
        // Matches any b_3 adapter wrapping the same function, even of another class, so hashCode
        // must hash only source.
        return other is b_2.b_3 && other is FunctionAdapter && getFunctionDelegate() == other.functionDelegate
    }

    override fun hashCode(): Int {
        return source.hashCode()
    }
}
