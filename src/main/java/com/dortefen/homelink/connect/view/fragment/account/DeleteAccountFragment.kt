/*
 * Lets a signed-in user delete their account after a confirmation step. Tapping the delete button
 * disables it and opens a confirmation dialog, and confirming sends the delete request through the
 * Nimbus API client. On success the callback clears local onboarding and sign-in state and
 * navigates back to the main screen. On any failure it re-enables the button and reports the
 * problem, and network and server failures offer a retry that sends the same request again. The
 * button's enabled flag is the only state carried from the click to the callback.
 */
package com.dortefen.homelink.connect.view.fragment.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import api.NimbusApiClient
import app.devices.AppPreferences
import app.devices.AuthManager
import app.devices.ConnectDialogs
import app.devices.Telemetry
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import com.google.android.material.button.MaterialButton
import nimbus.NimbusCall
import resources.StringResources
import retrofit2.Response
import com.dortefen.homelink.connect.R.id as ViewIds

/**
 * Keeps no fields of its own, so every step looks up its views by id in the inflated layout each
 * time it needs them.
 */
class DeleteAccountFragment : Fragment() {

    /**
     * The retry action is built before the request is sent, so the network and server error
     * dialogs can run this method again, which sends a fresh delete request with a new callback.
     */
    private fun deleteAccount() {
        val retryLabel = StringResources.getString(R.string.retry)
        val retryDialogAction = ConnectDialogs.DialogAction({ deleteAccount() }, retryLabel)

        // The callback arrives after an asynchronous call and may run once the fragment has left
        // the screen, which is why its bodies use the nullable view and check isAdded instead of
        // requireView.
        NimbusApiClient.api.deleteUser().enqueue(object : NimbusCall.Callback<NimbusResponseEnvelope<UserDetails>> {
            override fun onSuccess(
                response: Response<NimbusResponseEnvelope<UserDetails>>,
                data: NimbusResponseEnvelope<UserDetails>,
            ) {
                Telemetry.logEvent("Deleted Account", null)
                // On success, onboarding is reset and the user is signed out before navigating.
                // Popping to mainScreenFragment with inclusive false keeps that screen and drops
                // everything above it. A user who has already left the screen stays where they are.
                AppPreferences.resetOnboarding()
                AuthManager.signOut()
                if (isAdded) this@DeleteAccountFragment.findNavController().popBackStack(R.id.mainScreenFragment, false)
            }

            override fun onError(
                response: Response<NimbusResponseEnvelope<UserDetails>>,
                errorResponse: NimbusErrorEnvelope,
            ) {
                // The delete button was disabled in onDeleteButtonClicked. Every non-success path
                // turns it back on so the user can try again, unless the user has left the screen
                // and its view is gone.
                view?.findViewById<MaterialButton>(ViewIds.deleteHomeLinkAccountButton)?.isEnabled = true
                // The anchor is null once the view is gone, and the message is taken straight from
                // the server's error envelope.
                ConnectDialogs.showErrorSnackbar(
                    view?.findViewById<ConstraintLayout>(ViewIds.deleteAccountConstraintLayout),
                    errorResponse.message
                )
            }

            override fun onFailure(t: Throwable) {
                view?.findViewById<MaterialButton>(ViewIds.deleteHomeLinkAccountButton)?.isEnabled = true
                // A failure that carries no server message shows the generic unknown-issue text
                // instead.
                ConnectDialogs.showErrorSnackbar(
                    view?.findViewById<ConstraintLayout>(ViewIds.deleteAccountConstraintLayout),
                    StringResources.getString(R.string.unknown_issue)
                )
            }

            override fun onNetworkFailure(t: Throwable) {
                view?.findViewById<MaterialButton>(ViewIds.deleteHomeLinkAccountButton)?.isEnabled = true
                // Retry calls deleteAccount directly, so it skips the confirmation dialog and
                // leaves the button enabled while the retried request runs.
                ConnectDialogs.showNetworkErrorDialog(retryDialogAction)
            }

            override fun onServerError(response: Response<*>) {
                view?.findViewById<MaterialButton>(ViewIds.deleteHomeLinkAccountButton)?.isEnabled = true
                ConnectDialogs.showServerErrorDialog(retryDialogAction)
            }
        })
    }

    private fun setupClickListeners() {
        // Called from onViewCreated, so requireView has a view here, and the function references
        // send both clicks to the handlers below.
        requireView().findViewById<MaterialButton>(ViewIds.deleteHomeLinkAccountButton).setOnClickListener(::onDeleteButtonClicked)
        requireView().findViewById<MaterialButton>(ViewIds.cancelButton).setOnClickListener(::onCancelClicked)
    }

    private fun onDeleteButtonClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Disabling the button first stops a second tap from opening another dialog or sending a
        // second request while one is pending.
        requireView().findViewById<MaterialButton>(ViewIds.deleteHomeLinkAccountButton).isEnabled = false

        // The confirm action starts the deletion once the user confirms. The cancel action turns
        // the button back on and leaves the screen.
        val confirm = ConnectDialogs.DialogAction({ deleteAccount() })
        val cancel = ConnectDialogs.DialogAction({
            requireView().findViewById<MaterialButton>(ViewIds.deleteHomeLinkAccountButton).isEnabled = true
            findNavController().popBackStack()
        })

        ConnectDialogs.showConfirmAccountDeletionDialog(confirm, cancel)
    }

    private fun onCancelClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Leaves the screen without a dialog or a request, and the button state does not matter
        // because the view is discarded.
        findNavController().navigateUp()
    }

    /**
     * Only inflates the layout, because listeners can be attached only once the view exists in
     * onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_delete_account, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }
}
