package jobs

import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** From a fresh start: after the terms, "the update is here" once, its "why" card, then the signed-out route. */
@RunWith(RobolectricTestRunner::class)
class UpdateIsHereJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun showsOnceAfterTheTerms() {
        val controller = Robolectric.buildActivity(MainScreenNavHostActivity::class.java).setup()
        App.activity = controller.get()
        App.settle()
        App.tap(R.id.dortefenTermsAndPolicyAcceptButton)
        assertEquals("updateIsHereDialog", App.screen)
        // Turned (recreated from its saved state), the screen shows one card, not two.
        controller.recreate()
        App.activity = controller.get()
        App.settle()
        val screen = App.activity.supportFragmentManager.findFragmentById(R.id.mainScreenNavHostFragment)!!.childFragmentManager.primaryNavigationFragment!!
        assertEquals(1, screen.childFragmentManager.fragments.size)
        App.tap(App.activity.getString(R.string.whyAmISeeingThisText))
        App.find<android.view.View>(R.id.updateDialogReasonCard)
        App.tap(R.id.update_reason_closeButton)
        App.tap(R.id.update_closeButton)
        // Back on the main screen: not shown again; signed out with nothing to show, the landing onboarding opens.
        assertTrue(AppPreferences.showHomelinkUpdate)
        assertEquals("onBoardingFragment", App.screen)
    }
}
