package channels

// Something an element can be offered to
interface Offerable<E : Any?> {
    /**
     * The result is untyped, and each implementer decides what its values mean.
     */
    fun accept(element: E): Any?
}
