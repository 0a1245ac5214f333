/*
 * Checks with Robolectric that a mirror row's status text follows the process-wide HomeLinkState.
 * Bound while nothing is connected, the status is hidden. Rebound after connecting with that row's
 * MAC, it is visible and reads the connected string. The test disconnects before and after because
 * the connection state is shared, so no other test's state can leak in or out.
 */
package views

import android.app.Activity
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import app.devices.HomeLinkState
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.AssociatedDeviceItem
import com.dortefen.homelink.connect.model.app.AssociatedDevices
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The mirror list of the training choice: a row rebound once its mirror is connected shows "Connected" again. */
@RunWith(RobolectricTestRunner::class)
class HomeLinkDeviceAdapterTest {
    @Test fun reboundRowFollowsTheConnection() {
        val mac = "AA:00:00:00:00:07"
        val mirrors = AssociatedDevices(arrayListOf(AssociatedDeviceItem("Hall", mac, "2160-02", "HomeLink Mirror", "3.1", "B", "SN7", "Dortefen")))
        val adapter = HomeLinkDeviceAdapter(Robolectric.buildActivity(Activity::class.java).get(), mirrors)
        val holder = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0)
            as HomeLinkDeviceAdapter.DeviceViewHolder

        // Start disconnected so that a connection left by another test cannot make the status
        // visible on the first bind.
        HomeLinkState.disconnect()
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.statusText.visibility)

        // This passes the same MAC and name as the single mirror item built above, so the rebind
        // sees that mirror as connected.
        HomeLinkState.connect(mac, "Hall")
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.statusText.visibility)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connected), holder.statusText.text.toString())
        // Leave the shared state disconnected for the tests that run after this one.
        HomeLinkState.disconnect()
    }
}
