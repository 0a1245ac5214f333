/*
 * Looks up Throwable's addSuppressed and getSuppressed methods by reflection once, on first use of
 * the nested object, and lets subclasses override how a suppressed exception is attached and which
 * suppression strategy gets created.
 */
package app.throwable

import strategy.DefaultSuppressionStrategy
import strategy.SuppressionStrategy
import java.lang.reflect.Method

open class ThrowableSuppressionHelper {

  // Reflective handles to Throwable's suppression methods, null when not present
  private object ThrowableMethods {
    private val methods = Throwable::class.java.methods

    @JvmField
    val addSuppressedMethod: Method? = methods.firstOrNull { method ->
        method.name == "addSuppressed" && method.parameterTypes.single() == Throwable::class.java
      }

    @JvmField
    val getSuppressedMethod: Method? = methods.firstOrNull { method ->
        method.name == "getSuppressed"
      }
  }

  open fun addSuppressed(cause: Throwable, exception: Throwable) {
    // When the lookup found no matching method, the safe call skips the invoke and nothing is
    // recorded.
    ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
  }

  open fun createStrategy(): SuppressionStrategy {
      return DefaultSuppressionStrategy()
  }
}
