/*
 * Checks back and up separately on a fresh start. Back on the terms screen must leave the same
 * back stack entry in place and must not finish the activity. Up from the screen after create
 * account must return to the screen shown after the terms were accepted.
 */
package jobs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The nav host swallows back on the screens it lists (the terms screen of a fresh start); up pops the screen shown. */
@RunWith(RobolectricTestRunner::class)
class NavHostJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun routesBackAndUp() {
        App.start()
        assertEquals("dortefenTermsAndPolicyFragment", App.screen)
        val terms = App.nav.currentBackStackEntry
        @Suppress("DEPRECATION")
        App.activity.onBackPressed()
        App.settle()
        // assertSame compares the entry object itself, so even a fresh navigation to an identical
        // terms screen would fail here.
        assertSame(terms, App.nav.currentBackStackEntry)
        assertFalse(App.activity.isFinishing)

        App.tap(com.dortefen.homelink.connect.R.id.dortefenTermsAndPolicyAcceptButton)
        val after = App.screen
        App.tap(com.dortefen.homelink.connect.R.id.createAccountButton)
        assertNotEquals(after, App.screen)
        App.activity.onNavigateUp()
        App.settle()
        assertEquals(after, App.screen)
    }
}
