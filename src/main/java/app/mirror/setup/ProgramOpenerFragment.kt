/*
 * Shows one HomeLink button's "Program Opener" card and picks where a tap on it leads. The
 * fragment arguments supply the button index, the device address and a login flag. On resume it
 * reads the shared HomeLinkState singleton and derives an OpenerState. It then posts that state to
 * the UI thread, where the card's colour, text, chevron, enabled flag and click listener are
 * restyled. A tap reads HomeLinkState again: a button that already has RF goes to the RF info
 * screen, and any other button goes to training.
 */
package app.mirror.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import app.devices.HomeLinkState
import app.homelink.HomelinkStatus
import com.dortefen.homelink.connect.R
import com.google.android.material.card.MaterialCardView
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.ColorHelper
import resources.StringResources
import viewmodel.DeviceViewModel

/**
 * A fragment that shows the Program Opener experience
 *
 */
class ProgramOpenerFragment : Fragment(), View.OnClickListener {

    /**
     * Index 0, 1 or 2 selects the primary, secondary or tertiary button; any other value makes
     * both the click and the refresh return early.
     */
    private var buttonNumber = 0
    /**
     * The opener state can be anything other than UNAVAILABLE only while this equals
     * HomeLinkState.connectedAddress.
     */
    private var deviceAddress: String? = null
    private var loggedIn = false
    private val viewModel: DeviceViewModel by activityViewModels()
    /**
     * The layout is inflated in onCreateView.
     */
    private var layoutRes = R.layout.fragment_in_mirror_setup_tab

    companion object {
        const val BUTTON_NUMBER_KEY = "BUTTON_NUMBER"
        const val DEVICE_ADDRESS = "DEVICE_ADDRESS"
        const val BUTTON_IN_TRAINING_KEY = "buttonInTraining"
        const val LOGGED_IN_KEY = "LOGGED_IN"
    }

    /**
     * These are the three looks of the card: PROGRAM and PROGRAMMED are tappable, and UNAVAILABLE
     * is dimmed and has no listener.
     */
    enum class OpenerState { PROGRAM, PROGRAMMED, UNAVAILABLE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for a missing key, so an absent argument selects the primary
        // button.
        buttonNumber = arguments?.getInt(BUTTON_NUMBER_KEY) ?: 0
        deviceAddress = arguments?.getString(DEVICE_ADDRESS)
        loggedIn = arguments?.getBoolean(LOGGED_IN_KEY) ?: false
    }

    override fun onCreateView(
        inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?
    ) : View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onResume() {
        super.onResume()
        refreshOpenerState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateButtonName()
        // The listener set here is the initial one; applyOpenerState later reattaches it or clears
        // it.
        requireView().findViewById<MaterialCardView>(ViewIds.programOpenerCardView)!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The clicked view is matched against the card looked up again from the current view, so
        // clicks from any other view are ignored.
        when (v) {
            view?.findViewById<MaterialCardView>(ViewIds.programOpenerCardView)
                -> onProgramOpenerClicked()
        }
    }

    private fun navigateToTraining() {
        val navController = findNavController()
        // Both navigate calls use actions defined on inMirrorSetupFragment. Checking the current
        // destination first stops a second tap from navigating, since the Navigation component
        // throws when the action is not found from another destination.
        if(navController.currentDestination?.id == R.id.inMirrorSetupFragment) {
            navController.navigate(
                R.id.action_inMirrorSetupFragment_to_homelink_training_connected_nav_graph,
                bundleOf(BUTTON_IN_TRAINING_KEY to buttonNumber)
            )
        }
    }

    private fun navigateToRfInfo() {
        val navController = findNavController()
        if(navController.currentDestination?.id == R.id.inMirrorSetupFragment) {
            navController.navigate(
                R.id.action_inMirrorSetupFragment_to_inMirrorRFInfoFragment,
                bundleOf(BUTTON_NUMBER_KEY to buttonNumber)
            )
        }
    }

    /**
     * This routes on the live RF flag in HomeLinkState rather than on the state last drawn. A null
     * button, for example one read while disconnected, falls through to training.
     */
    private fun onProgramOpenerClicked() {
        // Attempt Program Opener progression only if an appropriate button object is accessible
        val button = when(buttonNumber) {
            0 -> HomeLinkState.instance.primaryButton
            1 -> HomeLinkState.instance.secondaryButton
            2 -> HomeLinkState.instance.tertiaryButton
            else -> return
        }

        // if the button already has RF (i.e. already programmed) then route to the RF Info page
        if(button?.rfCapability == HomelinkStatus.ButtonState.RfCapabilityFlag.BUTTON_HAS_RF)
            navigateToRfInfo()
        else                                                                    // otherwise continue with programming
            navigateToTraining()
    }

    private fun postOpenerState(state: OpenerState) {
        // requireActivity throws when the fragment is detached, so a refresh that runs after
        // detaching is dropped here.
        if (activity == null) return

        requireActivity().runOnUiThread {
            applyOpenerState(state)
        }
    }

    private fun applyOpenerState(state: OpenerState) {
        // The posted runnable can run after the view is destroyed; a null view skips the restyle.
        val view = this.view ?: return

        val programOpenerView = view.findViewById<MaterialCardView>(ViewIds.programOpenerCardView)
        val programOpenerBottomTextView =
            view.findViewById<TextView>(ViewIds.programOpenerBottomTextView)
        val programmingChevronImageView =
            view.findViewById<ImageView>(ViewIds.programmingChevronImageView)

        when (state) {
            OpenerState.PROGRAM -> {
                // The listener is reattached because an earlier UNAVAILABLE state may have cleared
                // it.
                programOpenerView?.setOnClickListener(this)
                programOpenerView?.setCardBackgroundColor(ColorHelper.getColor(R.color.background_secondary))
                programOpenerView?.isEnabled = true
                programOpenerView?.alpha = 1.0f

                programOpenerBottomTextView?.text =
                    StringResources.getString(R.string.program_opener)
                programmingChevronImageView?.isVisible = false
            }

            OpenerState.PROGRAMMED -> {
                programOpenerView?.setOnClickListener(this)
                programOpenerView?.setCardBackgroundColor(
                    ColorHelper.getColor(
                        R.color.blue_light
                    )
                )
                programOpenerView?.isEnabled = true
                programOpenerView?.alpha = 1.0f

                programOpenerBottomTextView?.text =
                    StringResources.getString(R.string.opener_programmed)
                programmingChevronImageView?.isVisible = true
            }

            OpenerState.UNAVAILABLE -> {
                // Clearing the listener and disabling the card makes taps do nothing until a later
                // refresh returns to PROGRAM or PROGRAMMED.
                programOpenerView?.setOnClickListener(null)
                programOpenerView?.setCardBackgroundColor(
                    ColorHelper.getColor(
                        R.color.background_secondary
                    )
                )
                programOpenerView?.isEnabled = false
                programOpenerView?.alpha = 0.5f

                programOpenerBottomTextView?.text =
                    StringResources.getString(R.string.connect_mirror_to_view)
                programmingChevronImageView?.isVisible = false
            }
        }
    }

    /**
     * The label is one-based: buttonNumber 2 shows as "Button 3" after the selected device's name.
     */
    private fun updateButtonName() = requireView().findViewById<TextView>(ViewIds.buttonNameAndIconTextView)!!.let {
        it.text = "${viewModel.selectedDevice.value?.deviceName} - Button ${buttonNumber+1}"
    }

    /**
     * This is called from onResume. Example: with the status Connected, a matching address,
     * buttonNumber 1 and a secondary button with BUTTON_HAS_RF, the state is PROGRAMMED. If the
     * addresses differ, the state is UNAVAILABLE.
     */
    fun refreshOpenerState() {
        val homeLinkState = HomeLinkState.instance

        
        val openerState = if (homeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected && deviceAddress == homeLinkState.connectedAddress) {
            // An out-of-range index returns without posting anything, so the card keeps whatever
            // look it had before.
            val buttonState = when (buttonNumber) {
                0 -> homeLinkState.primaryButton
                1 -> homeLinkState.secondaryButton
                2 -> homeLinkState.tertiaryButton
                else -> return
            }

            // A null button state, or any flag other than BUTTON_HAS_RF, yields PROGRAM.
            when (buttonState?.rfCapability) {
                HomelinkStatus.ButtonState.RfCapabilityFlag.BUTTON_HAS_RF -> OpenerState.PROGRAMMED
                else -> OpenerState.PROGRAM
            }
        } else OpenerState.UNAVAILABLE

        postOpenerState(openerState)
    }
}
