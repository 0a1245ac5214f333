package jobs

import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: the terms screen until the served revisions are accepted, and again once a newer one is served. */
@RunWith(RobolectricTestRunner::class)
class TermsJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun acceptsTheServedRevisions() {
        App.start()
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
