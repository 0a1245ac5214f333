package common

/**
 * Fixed addresses the training help screen opens.
 */
object Constants {
    /**
     * The product's support site, opened in the browser.
     */
    const val VISIT_URL = "https://site.example/support"

    /**
     * Customer support line, as a tel: URI for ACTION_DIAL.
     */
    const val SUPPORT_PHONE_NUMBER = "tel:+1-555-0100"
}
