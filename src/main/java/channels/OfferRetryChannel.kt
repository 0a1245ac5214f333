package channels

/**
 * A channel whose offer does not fail: an element that no receiver takes is put into the buffer,
 * retrying in case of a collision.
 */
open class OfferRetryChannel<E>(onUndeliveredElement: ((E) -> Unit)?) : AbstractChannel<E>(onUndeliveredElement) {
    final override val isBufferAlwaysEmpty: Boolean get() = true

    final override val isBufferEmpty: Boolean get() = true

    /**
     * Loops until the element reaches a receiver, is buffered, or the channel turns out to be
     * closed.
     */
    override fun offerInternal(element: E): Any {
        while (true) {
            val result = super.offerInternal(element)
            when {
                result === OFFER_SUCCESS -> return OFFER_SUCCESS
                result === OFFER_FAILED -> {} // put into the buffer below
                result is Closed<*> -> return result
                else -> error("Invalid offerInternal result $result")
            }
            // A null from sendBuffered means success. Any result other than Closed retries the
            // offer.
            val sendResult = sendBuffered(element) ?: return OFFER_SUCCESS
            if (sendResult is Closed<*>) return sendResult
        }
    }
}
