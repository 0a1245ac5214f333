package jobs

import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import java.util.concurrent.CountDownLatch
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The terms screen until the served revisions are accepted, and again once a newer one is served. */
@RunWith(RobolectricTestRunner::class)
class TermsJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun acceptsTheServedRevisions() {
        // A slow site: the app comes up while the terms dates are still on their way.
        val site = CountDownLatch(1)
        val waitedOut = App.slow(api.TermsApiClient.api, site)
        App.activity = Robolectric.buildActivity(MainScreenNavHostActivity::class.java).setup().get()
        site.countDown()
        App.settle()
        assertFalse(waitedOut.get())
        assertEquals("dortefenTermsAndPolicyFragment", App.screen)
        App.tap(R.id.dortefenTermsAndPolicyAcceptButton)
        assertTrue(AppPreferences.isTermsAccepted)
        assertEquals(DateTime.parse("2026-03-01T00:00:00.000Z").millis, AppPreferences.termsLastRev.millis)
        assertEquals(DateTime.parse("2026-03-01T00:00:00.000Z").millis, AppPreferences.privacyLastRev.millis)

        App.relaunch()
        assertNotEquals("dortefenTermsAndPolicyFragment", App.screen)

        // The accepted privacy revision is now older than the one served.
        AppPreferences.privacyLastRev = DateTime.parse("2026-02-01T00:00:00.000Z")
        App.relaunch()
        assertEquals("dortefenTermsAndPolicyFragment", App.screen)
    }
}
