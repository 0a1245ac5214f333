/*
 * Walks every destination of the navigation graph, nested graphs included, and navigates to each
 * one with a single shared bundle. A lifecycle callback on the nav host's child fragment manager
 * fills the inflated set, and walk fills the set of expected classes. go records navigation errors
 * instead of stopping at the first one. The test passes when no navigation failed and every
 * fragment class found in the graph also created a view.
 */
package jobs

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavGraph
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every fragment destination of the graphs inflates its layout when navigated to. */
@RunWith(RobolectricTestRunner::class)
class GraphWalkJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun everyFragmentInflates() {
        Phone.setUp()
        val mirror = Mirror().install(bonded = true)
        App.paired(mirror, "Garage")
        App.signedIn("walk@example.com")
        App.returning()
        App.start()
        // Every argument a destination of the graphs reads.
        val args = bundleOf("BLE_MODULE" to BluetoothDeviceItem(mirror.address, mirror.name, true), "BUTTON_NUMBER" to 0,
            "INMIRROR_NEW_MIRROR" to false, "programFlow" to "programmingFlow", "codeType" to "fixedCode",
            "EMAIL_KEY" to "walk@example.com", "EMAIL_VERIFICATION_EMAIL_KEY" to "walk@example.com", "PASSWORD_KEY" to "Secret-123",
            "CREATE_ACCOUNT_FIRST_NAME_KEY" to "Alex", "CREATE_ACCOUNT_LAST_NAME_KEY" to "Doe", "CREATE_ACCOUNT_EMAIL_KEY" to "walk@example.com")
        val inflated = mutableSetOf<String>()
        (App.activity.supportFragmentManager.findFragmentById(R.id.mainScreenNavHostFragment) as NavHostFragment).childFragmentManager
            .registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                // The false passed below makes the callback non-recursive, so only fragments the
                // nav host holds directly count, not their child fragments.
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) { inflated += f.javaClass.name }
            }, false)
        val classes = mutableSetOf<String>()
        val failures = mutableListOf<String>()
        // runCatching keeps one broken destination from ending the walk; a failure is recorded
        // under the destination's resource entry name together with the exception text.
        fun go(id: Int) = runCatching { App.nav.navigate(id, args); App.settle(0.5) }
            .onFailure { failures += "${App.activity.resources.getResourceEntryName(id)}: $it" }
        fun walk(graph: NavGraph) {
            // The root is already shown, so only nested graphs are navigated to first. Then each
            // child is handled: nested graphs recurse, and fragment destinations add their class
            // and are navigated to. Other kinds of destination are skipped.
            if (graph !== App.nav.graph) go(graph.id)
            graph.forEach { if (it is NavGraph) walk(it) else if (it is FragmentNavigator.Destination) { classes += it.className; go(it.id) } }
        }
        walk(App.nav.graph)
        assertEquals(emptyList<String>(), failures)
        assertEquals(emptySet<String>(), classes - inflated)
    }
}
