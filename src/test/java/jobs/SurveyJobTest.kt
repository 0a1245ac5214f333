package jobs

import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import com.surveysparrow.ss_android_sdk.SurveySparrow
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first enabled survey of the served list is started once per token. */
@RunWith(RobolectricTestRunner::class)
class SurveyJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun startsEachSurveyOnce() {
        App.signedIn("cy@example.com")
        App.returning()
        App.start()
        App.settle(3.0)
        assertEquals(listOf("tt-connect-feedback"), SurveySparrow.started().map { it.survey.token })

        // A day later the same token is not asked for again.
        AppPreferences.lastSurveyTime -= 86400
        App.relaunch()
        App.settle(3.0)
        assertEquals(1, SurveySparrow.started().size)

        // A pull to refresh on a slow network: the screen doesn't wait for the survey list.
        val list = CountDownLatch(1)
        val waitedOut = App.slow(api.SurveyApiClient.api, list)
        App.pullToRefresh(R.id.mainScreenSwipeContainer)
        list.countDown()
        App.settle()
        assertFalse(waitedOut.get())
    }
}
