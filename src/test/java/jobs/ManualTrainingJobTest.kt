/*
 * Walks the manual programming flow from the main screen's program card, with the phone set up and
 * App Center events watched. ladderToRollingCode is the shared stretch from the ladder to the
 * rolling-code hand screen, used both before and after the help screen. opened reads the next
 * intent Robolectric recorded, so each link check uses up one intent, in order. The feedback is
 * checked both among the Pinpoint plugin's records and as an App Center event.
 */
package jobs

import android.content.Context
import android.content.Intent
import android.telecom.TelecomManager
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.dortefen.homelink.connect.R
import common.Constants
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Manual training from its landing screen. Program runs through the ladder and time steps, where
 * help's links open and "try again" goes back to the ladder, then on to success. The feedback is recorded
 * and leads back to the landing screen. Erase then runs to its last screen and exits there.
 */
@RunWith(RobolectricTestRunner::class)
class ManualTrainingJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    /**
     * nextStartedActivity returns and removes the oldest recorded intent, so the calls must follow
     * the order in which the links were tapped.
     */
    private fun opened(): Intent = shadowOf(App.activity.application).nextStartedActivity

    /**
     * Asserts each screen it passes, so a step that stays in place fails here rather than at a
     * later screen.
     */
    private fun ladderToRollingCode() {
        App.tap(R.id.trainingGarageLadderOkButton)
        assertEquals("trainingTimeStepsFragment", App.screen)
        App.tap(R.id.trainingTimeStepsOkButton)
        assertEquals("trainingMirrorGarageHandRollingCodeFragment", App.screen)
    }

    @Test fun trainsByHand() {
        Phone.setUp()
        // A phone has a dialer; help's "call support" dials only then.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
            .setDefaultDialerPackage("com.android.dialer")
        App.signedIn("max@example.com")
        App.returning()
        App.start()
        App.watchAppCenter()
        App.tap(R.id.mainScreenProgramCardView)
        // Answering that there is no BLE mirror leads to the legacy landing screen, whose program
        // button is tapped next.
        App.tap(R.id.trainingDoYouHaveBleMirrorNoButton)
        App.tap(R.id.trainingLegacyLandingProgramButton)
        App.tap(R.id.trainingPrepOkButton)
        App.tap(R.id.okButton)
        App.tap(R.id.trainingGarageOkGarageIsStoppedButton)
        assertEquals("trainingMirrorGarageHandFragment", App.screen)
        App.tap(R.id.trainingGarageHandNotYetButton)
        assertEquals("trainingGarageLadderFragment", App.screen)
        // onBackPressed is deprecated, hence the suppression; the ladder must still be shown
        // afterwards for ladderToRollingCode to start from it.
        @Suppress("DEPRECATION")
        App.activity.onBackPressed() // the ladder is one of the screens back leaves alone
        App.settle()
        ladderToRollingCode()
        App.tap(R.id.trainingGarageHandNotYetButton)
        assertEquals("trainingHelpFragment", App.screen)
        App.tap(R.id.trainingHelpVisitHomeLinkSiteTextView)
        assertEquals(Constants.VISIT_URL, opened().dataString)
        App.tap(R.id.trainingHelpCallSupportTextView)
        // Action and data are compared as one pair, so a mismatch reports both values.
        assertEquals(Intent.ACTION_DIAL to Constants.SUPPORT_PHONE_NUMBER, opened().let { it.action to it.dataString })
        App.tap(R.id.trainingHelpTryAgainButton)
        assertEquals("trainingGarageLadderFragment", App.screen)
        ladderToRollingCode()
        App.tap(R.id.trainingGarageHandItWorksButton)
        assertEquals("trainingSuccessFragment", App.screen)
        App.tap(R.id.trainingSuccessYesButton)
        assertEquals("trainingLandingFragment", App.screen)
        assertEquals(App.activity.getString(R.string.thank_your_for_the_feedback), App.toast())
        // Keeps only the records whose value is an AnalyticsEvent and takes the last one named
        // training-feedback; it throws if there is none.
        val feedback = AWSPinpointAnalyticsPlugin.records().mapNotNull { it.value as? AnalyticsEvent }.last { it.name == "training-feedback" }
        assertEquals(mapOf("codeType" to "rolling", "answer" to "yes"), feedback.properties.properties)
        App.appCenterEvent("Manual Training Positive Feedback")

        App.tap(R.id.trainingLegacyLandingResetButton)
        assertEquals("trainingEraseFragment", App.screen)
        // On the erase screen the same not-yet button id leads on to the BLE-mirror erase screen.
        App.tap(R.id.trainingGarageHandNotYetButton)
        assertEquals("trainingEraseBleMirrorFragment", App.screen)
        App.tap(App.activity.getString(R.string.exit))
        assertEquals("trainingLandingFragment", App.screen)
    }
}
