/*
 * Shows and changes a compass's diagnostic state over a Bluetooth event bus. On resume the
 * fragment registers with the bus and posts reads of the display-state, heading and zone
 * characteristics. The resulting events arrive on a background thread, and each one is posted to
 * the main looper before its view is updated. The two switches, the zone card and the decalibrate
 * card post write events on the same bus. The showingReadState flag is shared by the view updater
 * and the switch listeners, and it keeps read results from being sent back as writes.
 */
package com.dortefen.homelink.connect.view.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import app.ble.BleUuids
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import app.devices.HomeLinkState
import events.CompassDisplayStateEvent
import events.CompassHeadingEvent
import events.CompassZoneEvent
import events.EventRegistrable
import events.ReadCharacteristicEvent
import events.WriteCharacteristicEvent
import app.homelink.CompassPoint
import app.homelink.Zone
import app.homelink.PowerState
import app.homelink.YesNo
import kotlinx.android.synthetic.main.fragment_compass_diagnostics.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resources.StringResources
import threading.runOnUiThread

class CompassDiagnosticsFragment : Fragment(), EventRegistrable {

    private fun onDisplayOnOffChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The characteristic carries both values, so toggling the display writes the new state
        // together with the stored persistence. Switching on while
        // HomeLinkState.displayStatePersistence is YES posts (1, 1), and while it is NO posts (1,
        // 0).
        if (showingReadState) return
        commandSender.post(WriteCharacteristicEvent(BleUuids.compassDisplayStateCharacteristic,
            if(isChecked) 1 else 0,
            if(HomeLinkState.displayStatePersistence == YesNo.YES) 1 else 0))
    }

    private fun onPersistenceOnOffChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (showingReadState) return
        // This mirrors the display toggle: the new persistence is paired with the stored display
        // state. Turning persistence off while the display is ON posts (1, 0).
        commandSender.post(WriteCharacteristicEvent(BleUuids.compassDisplayStateCharacteristic, if(HomeLinkState.displayState == PowerState.ON) 1 else 0, if(isChecked ) 1 else 0))
    }

    private fun onZoneWriteClicked(view: View) {
        try {
            // Text that is empty or not an integer, such as "abc", throws NumberFormatException,
            // which the catch below reports instead of writing anything.
            val zone = compassZoneTextInputEditText.text.toString().toInt()
            // Only the upper bound is checked here. "16" shows the maximum-zone error and sends
            // nothing, while "15" clears any earlier error and is written as byte 15.
            if (zone > 15) {
                compassZoneTextInputLayout.error = StringResources.getString(R.string.max_zone_value_15)
                return
            } else {
                compassZoneTextInputLayout.error = null
            }
            commandSender.post(WriteCharacteristicEvent(BleUuids.compassZoneCharacteristic, zone.toByte(), 0))
        } catch (e: NumberFormatException) {
            compassZoneTextInputLayout.error = StringResources.getString(R.string.not_a_valid_zone_value)
            Log.e(tag, "Not a valid integer")
            return
        }
    }

    private fun onDecalibrateClicked(view: View) {
        // Decalibration is a write with both value arguments set to 0.
        commandSender.post(WriteCharacteristicEvent(BleUuids.compassDecalibrateCharacteristic, 0, 0))
    }

    private fun showDisplayState(displayState: PowerState, displayStatePersistence: YesNo) {
        // This is called from the ASYNC event handler on a background thread. The update is
        // therefore posted to the main looper and then passed through runOnUiThread before any
        // view is touched.
        Handler(Looper.getMainLooper()).post { dispatchDisplayState(displayState, displayStatePersistence) }
    }

    private fun dispatchDisplayState(displayState: PowerState, displayStatePersistence: YesNo) {
        runOnUiThread {
            updateDisplayStateViews(displayState, displayStatePersistence)
        }
    }

    /** Set while a read result moves the switches, so their listeners write only the user's toggles. */
    private var showingReadState = false

    /**
     * Setting isChecked fires the switch listeners when the state actually changes; showingReadState
     * keeps a read result from posting a write of the display-state characteristic.
     */
    private fun updateDisplayStateViews(
        displayState: PowerState,
        displayStatePersistence: YesNo
    ) {
        showingReadState = true
        compassDisplayStateTextView.text = StringResources.getString(
            if (displayState == PowerState.ON) {
                R.string.on
            } else {
                R.string.off
            }
        )
        compassDisplayOnOffSwitch.isChecked = displayState == PowerState.ON

        compassDisplayStatePersistenceTextView.text = StringResources.getString(
            if (displayStatePersistence == YesNo.YES) {
                R.string.yes
            } else {
                R.string.no
            }
        )
        compassDisplayStatePersistenceOnOffSwitch.isChecked =
            displayStatePersistence == YesNo.YES
        // The flag is cleared only after both switches are set, so each listener call caused by
        // this update returns early without posting.
        showingReadState = false
    }

    private fun showHeading(heading: Int) {
        Handler(Looper.getMainLooper()).post { dispatchHeading(heading) }
    }

    private fun dispatchHeading(heading: Int) {
        runOnUiThread {
            updateHeadingView(heading)
        }
    }

    private fun updateHeadingView(heading: Int) {
        // A heading that matches none of the eight CompassPoint values falls through to the XX
        // string.
        compassHeadingTextView.text = StringResources.getString(
            when (heading) {
                CompassPoint.COMP_N.value -> R.string.N
                CompassPoint.COMP_NE.value -> R.string.NE
                CompassPoint.COMP_E.value -> R.string.E
                CompassPoint.COMP_SE.value -> R.string.SE
                CompassPoint.COMP_S.value -> R.string.S
                CompassPoint.COMP_SW.value -> R.string.SW
                CompassPoint.COMP_W.value -> R.string.W
                CompassPoint.COMP_NW.value -> R.string.NW
                else -> R.string.XX
            }
        )
    }

    private fun showZone(zone: Int) {
        Handler(Looper.getMainLooper()).post { dispatchZone(zone) }
    }

    private fun dispatchZone(zone: Int) {
        runOnUiThread {
            updateZoneView(zone)
        }
    }

    private fun updateZoneView(zone: Int) {
        // Each of the fifteen Zone constants maps to its own string, and any other value shows the
        // not_used string.
        compassZoneTextView.text = StringResources.getString(
            when (zone) {
                Zone.ZONE_1.value -> R.string.one
                Zone.ZONE_2.value -> R.string.two
                Zone.ZONE_3.value -> R.string.three
                Zone.ZONE_4.value -> R.string.four
                Zone.ZONE_5.value -> R.string.five
                Zone.ZONE_6.value -> R.string.six
                Zone.ZONE_7.value -> R.string.seven
                Zone.ZONE_8.value -> R.string.eight
                Zone.ZONE_9.value -> R.string.nine
                Zone.ZONE_10.value -> R.string.ten
                Zone.ZONE_11.value -> R.string.eleven
                Zone.ZONE_12.value -> R.string.twelve
                Zone.ZONE_13.value -> R.string.thirteen
                Zone.ZONE_14.value -> R.string.fourteen
                Zone.ZONE_15.value -> R.string.fifteen
                else -> R.string.not_used
            }
        )
    }

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Taken from the application once, at construction. The same bus carries the outgoing read and
     * write events and the incoming compass events this fragment subscribes to.
     */
    private val commandSender = HomeLinkConnectApp.instance.bluetoothEventBus

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_compass_diagnostics, container, false)
    }

    /**
     * ThreadMode.ASYNC makes EventBus call this on a background thread, which is why
     * showDisplayState moves the work to the main looper.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: CompassDisplayStateEvent) {
        Log.d(
            tag,
            "Compass Display State Event: Display State { ${event.displayState} }, Display State Persistence: { ${event.displayStatePersistence} }"
        )
        showDisplayState(event.displayState, event.displayStatePersistence)
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: CompassHeadingEvent) {
        // The event's own fields are not read. The heading comes from HomeLinkState at the moment
        // this runs, and the zone handler below reads HomeLinkState the same way.
        Log.d(tag, "Compass Heading Event: Heading { ${HomeLinkState.heading} }")
        showHeading(HomeLinkState.heading)
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: CompassZoneEvent) {
        Log.d(tag, "Compass Zone Event: Display State { ${HomeLinkState.zone} }")
        showZone(HomeLinkState.zone)
    }

    override fun onPause() {
        super.onPause()
        // Paired with registerEventBus in onResume, so no events reach this fragment while it is
        // paused.
        unregisterEventBus(commandSender)
    }

    override fun onResume() {
        super.onResume()
        // Registering before the reads are posted lets the events produced by those reads reach
        // the handlers above. Each resume refreshes all three values.
        registerEventBus(commandSender)
        commandSender.post(ReadCharacteristicEvent(BleUuids.compassDisplayStateCharacteristic))
        commandSender.post(ReadCharacteristicEvent(BleUuids.compassHeadingCharacteristic))
        commandSender.post(ReadCharacteristicEvent(BleUuids.compassZoneCharacteristic))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        // Building from the graph makes the graph's start destination the only top-level one. With
        // no drawer and a fallback that returns false, Up from the start destination is left
        // unhandled.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        NavigationUI.setupWithNavController(compassDiagnosticsToolbar, navController, appBarConfiguration)
        // The listeners stay attached for the life of the view. A read result that sets isChecked
        // still reaches them, and showingReadState handles that case.
        compassDisplayOnOffSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onDisplayOnOffChanged(buttonView, isChecked) }
        compassDisplayStatePersistenceOnOffSwitch.setOnCheckedChangeListener({ buttonView, isChecked -> onPersistenceOnOffChanged(buttonView, isChecked) })
        compassZoneWriteCardView.setOnClickListener { onZoneWriteClicked(it) }
        compassDecalibrateCardView.setOnClickListener { onDecalibrateClicked(it) }

    }
}
