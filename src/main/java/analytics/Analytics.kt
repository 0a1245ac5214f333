package analytics

import android.util.Log
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify

/**
 * Funnel analytics, recorded through Amplify Analytics. Each event is a step name ("start-sign-in",
 * "success", "user-exit", ...) with an optional status. A flag per flow (sign-in, sign-up,
 * pairing, training) tells whether the flow has been started and not yet finished, so a flow logs
 * its start once and its exit only when it did not finish.
 *
 * The several method names are the forms the screens call; they all record the same way.
 */
object Analytics {

    private val logTag = Analytics::class.java.simpleName

    val instance get() = this

    private const val STATUS = "status"
    private const val FEEDBACK_EVENT = "training-feedback"

    //region Flow flags
    private var signInFlow = false
    private var signUpFlow = false
    private var pairingFlow = false
    private var trainingFlow = false

    val isSignInStarted: Boolean get() = signInFlow
    fun setSignInStarted(started: Boolean) { signInFlow = started }

    fun isSignupStarted(): Boolean = signUpFlow
    fun hasStartedSignUp(): Boolean = signUpFlow
    fun setSignupStarted(started: Boolean) { signUpFlow = started }
    fun setSignUpStarted(started: Boolean) { signUpFlow = started }

    val isInPairing: Boolean get() = pairingFlow
    fun setInPairing(inPairing: Boolean) { pairingFlow = inPairing }

    var isTrainingStarted: Boolean
        get() = trainingFlow
        set(value) { trainingFlow = value }
    fun getAnalyticsEventFlag(): Boolean = trainingFlow
    fun setAnalyticsEventFlag(started: Boolean) { trainingFlow = started }
    fun setTrainingEventFlag(started: Boolean) { trainingFlow = started }
    //endregion

    //region Events
    fun track(name: String) = record(name)

    fun logEvent(event: String, status: String? = null) = record(event, status)
    fun logEvent(eventName: String) = record(eventName)
    fun logEventWithStatus(name: String, status: String) = record(name, status)

    /**
     * A call with only a result logs the result as the step, as the other flows log "success".
     */
    fun trackEvent(event: String? = null, result: String? = null) {
        if (event != null) record(event, result) else if (result != null) record(result)
    }

    fun logAnalyticEvent(eventName: String) = record(eventName)
    fun logTrainingEvent(eventName: String) = record(eventName)
    fun logAnalyticsEvent(action: String, result: String? = null) = record(action, result)

    /**
     * The user's answer (yes, neutral, no) to whether manual training worked, with the code type
     * trained (fixed or rolling).
     */
    fun recordFeedback(codeType: String, answer: String) =
        record(FEEDBACK_EVENT, properties = mapOf("codeType" to codeType, "answer" to answer))
    //endregion

    private fun record(name: String, status: String? = null, properties: Map<String, String> = emptyMap()) {
        val builder = AnalyticsEvent.builder().name(name)
        status?.let { builder.addProperty(STATUS, it) }
        properties.forEach { (key, value) -> builder.addProperty(key, value) }
        try {
            Amplify.Analytics.recordEvent(builder.build())
        } catch (e: IllegalStateException) {
            // Amplify refuses events when its configuration failed at start-up.
            Log.w(logTag, "Analytics event $name not recorded: ${e.message}")
        }
    }
}
