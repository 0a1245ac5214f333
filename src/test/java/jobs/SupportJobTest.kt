/*
 * Opens support from the drawer of a signed-out main screen and checks each entry in turn: the
 * version line, the FAQ and support links, the licenses activity, and the two pages kept inside
 * the app. Outside links are read back from the intents the application started, and in-app pages
 * by the name of the navigation destination.
 */
package jobs

import android.content.Intent
import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The support menu from the drawer, its pages and the links it opens. */
@RunWith(RobolectricTestRunner::class)
class SupportJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    /**
     * Pops the next started intent, so each call must follow its own tap, in order.
     */
    private fun opened(): Intent = shadowOf(App.activity.application).nextStartedActivity

    @Test fun opensHelp() {
        App.returning()
        AppPreferences.isOnScreenCompleted = true
        App.start()
        App.drawer(R.string.menu_support)
        assertEquals("supportFragment", App.screen)
        // The prod flavour shows the version name alone.
        assertTrue(App.activity.getString(R.string.app_version_text, "3.0.1") in App.texts())
        App.tap(R.id.faqTextView)
        assertEquals(App.activity.getString(R.string.faq_url), opened().dataString)
        App.tap(R.id.contactSupportTextView)
        assertEquals(App.activity.getString(R.string.support_url), opened().dataString)
        App.tap(R.id.licensesTextView)
        // The licenses entry starts an explicit intent, so its component class name is compared
        // instead of a data URI.
        assertEquals(OssLicensesMenuActivity::class.java.name, opened().component!!.className)
        App.tap(R.id.whatDoTheMirrorIconsMeanTextView)
        assertEquals("whatDoTheMirrorIconsMeanFragment", App.screen)
        // Back returns to the support menu so the terms entry can be tapped next.
        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        App.tap(R.id.termsTextView)
        assertEquals("termsOfUseAndPrivacyPolicyFragment", App.screen)
    }
}
