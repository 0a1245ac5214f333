package random

import r6.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * This class wraps a random number generator.
 */
class RandomProvider: a_2() {
  override fun c(): Random {
    // Each thread gets its own generator. A returned instance should not be handed to another
    // thread.
    return ThreadLocalRandom.current()
  }
}
