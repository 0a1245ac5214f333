package holder

import kotlin.jvm.internal.FunctionAdapter
import q0.b_2

class ValueHolder(private val value: Function0<Boolean>) : b_2.b_3, FunctionAdapter {
    override fun b(): Boolean {
        return value.invoke()
    }

    override val functionDelegate: Function<*>
        get() = value

    override fun equals(other: Any?): Boolean {
        // Equality and hashing follow the wrapped function, so two holders of the same function
        // are equal.
        return if (other is b_2.b_3 && other is FunctionAdapter) functionDelegate == other.functionDelegate else false
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
