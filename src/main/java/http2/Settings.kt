package http2

/**
 * A compacted array of HTTP/2 settings parameters, indexed by number. The four bytes
 * of each setting value are packed into `values`.
 */
class Settings {
  private var flags = 0
  private val values = IntArray(COUNT)
  operator fun get(id: Int): Int {
    return values[id]
  }

  /**
   * Bit (1 shl id) of flags marks which ids are set. An unset header table size reads as -1.
   */
  val headerTableSize: Int
    get() = if (flags and 0x2 != 0) values[HEADER_TABLE_SIZE] else -1
  /**
   * An unset value reads as unlimited.
   */
  val maxConcurrentStreams: Int
    get() = if (flags and 0x10 != 0) values[MAX_CONCURRENT_STREAMS] else Int.MAX_VALUE
  /**
   * Returns the caller's default when the peer sent no value.
   */
  fun getMaxFrameSize(defaultValue: Int): Int {
    return if (flags and 0x20 != 0) values[MAX_FRAME_SIZE] else defaultValue
  }

  /**
   * An unset value reads as 65535.
   */
  val initialWindowSize: Int
    get() = if (flags and 0x80 != 0) values[INITIAL_WINDOW_SIZE] else 65535

  fun size(): Int {
    // Counts the set ids, not the length of values.
    return Integer.bitCount(flags)
  }

  fun isSet(id: Int): Boolean {
    // Valid only for ids 0 until COUNT. A higher id would test the wrong bit.
    return flags and (1 shl id) != 0
  }

  operator fun set(id: Int, value: Int): Settings {
    // Out-of-range ids are dropped and not counted.
    if (id < 0 || id >= values.size) return this // Discard unknown settings.
    flags = flags or (1 shl id)
    values[id] = value
    return this
  }

  /**
   * Copies only the ids set in other. Ids set only here keep their values.
   */
  fun merge(other: Settings) {
    for (i in 0 until COUNT) {
      if (!other.isSet(i)) continue
      set(i, other[i])
    }
  }

  companion object {
    /** Peer request to compress header data.  */
    const val HEADER_TABLE_SIZE = 1

    /** The maximum number of concurrent streams the sender will allow.  */
    const val MAX_CONCURRENT_STREAMS = 4

    /** The sender's initial window size in bytes for stream-level flow control.  */
    const val INITIAL_WINDOW_SIZE = 7

    /** The size of the largest frame payload the sender will accept.  */
    const val MAX_FRAME_SIZE = 5

    /** Total number of settings parameters.  */
    const val COUNT = 10
  }
}
