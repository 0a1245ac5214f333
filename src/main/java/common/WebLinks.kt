package common

/**
 * Web pages the app links to.
 */
object WebLinks {
    private const val SITE = "https://site.example"

    /**
     * Help page for programming a garage door opener by hand.
     */
    fun getTrainingHelpUrl(): String = "$SITE/training/help"
}
