/*
 * Shows the account-creation screen where the user chooses whether to receive emails, and saves
 * that choice. Tapping done checks for stored tokens, then sends an update-user request that
 * carries only the email checkbox value. The done button is disabled while the request runs, and
 * each failure callback enables it again. Failures show a snackbar or a dialog whose retry action
 * runs the submission again. On success an analytics event is tracked and a pending intent opens
 * the main screen.
 */
package com.dortefen.homelink.connect.view.fragment.createAccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.devices.AuthManager
import app.devices.ConnectDialogs
import api.NimbusApiClient
import nimbus.NimbusCall
import androidx.navigation.NavDeepLinkBuilder
import analytics.Analytics
import retrofit2.Response
import resources.StringResources
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.dortefen.homelink.connect.model.nimbus.request.UpdateUserRequest
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import kotlinx.android.synthetic.main.fragment_create_account_opt_in_preferences.*

class CreateAccountOptInPreferencesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_account_opt_in_preferences, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        optInPreferencesDoneButton.setOnClickListener {
            // Without stored tokens no request is sent, and the user only sees the generic
            // unknown-issue snackbar.
            if (AuthManager.hasStoredTokens()) {
                submitPreferences()
            } else {
                ConnectDialogs.showErrorSnackbar(
                        optInPreferencesConstraintLayout,
                        StringResources.getString(R.string.unknown_issue))
            }
        }
    }

    private fun submitPreferences() {
        // Disabling first stops a second tap from sending a duplicate request while one is
        // pending.
        updateDoneButtonState(false)
        // Retry calls this method again, so the button is disabled once more and a new request is
        // sent with the checkbox state at that moment.
        val retry = ConnectDialogs.DialogAction({
            submitPreferences()
        }, StringResources.getString(R.string.retry))

        // The first three request fields are left null, so the email checkbox value is the only
        // field given.
        NimbusApiClient.api.updateUser(
                UpdateUserRequest(null, null, null,
        optInPreferencesEmailsCheckBox.isChecked))
                .let {
                    it.enqueue(object : NimbusCall.Callback<NimbusResponseEnvelope<UserDetails>> {
                        override fun onServerError(response: Response<*>) {
                            // UI work is posted with runOnUiThread. The safe call on activity
                            // skips all of it once the fragment is detached.
                            activity?.runOnUiThread {
                                updateDoneButtonState(true)
                                ConnectDialogs.showServerErrorDialog(retry)
                            }
                        }

                        override fun onFailure(error: Throwable) {
                            activity?.runOnUiThread {
                                updateDoneButtonState(true)
                                ConnectDialogs.showErrorSnackbar(optInPreferencesConstraintLayout,
                                        StringResources.getString(R.string.unknown_issue))
                            }
                        }

                        override fun onError(response: Response<NimbusResponseEnvelope<UserDetails>>,
                                             errorResponse: NimbusErrorEnvelope) {
                            activity?.runOnUiThread {
                                updateDoneButtonState(true)
                                // The safe call skips the snackbar when the layout can't be found,
                                // for example after the view is gone.
                                optInPreferencesConstraintLayout?.let { layout ->
                                    ConnectDialogs.showErrorSnackbar(layout, errorResponse.message)
                                }
                            }
                        }

                        override fun onNetworkFailure(error: Throwable) {
                            activity?.runOnUiThread {
                                updateDoneButtonState(true)
                                ConnectDialogs.showNetworkErrorDialog(retry)
                            }
                        }

                        override fun onSuccess(response: Response<NimbusResponseEnvelope<UserDetails>>,
                                               data: NimbusResponseEnvelope<UserDetails>) {
                            // The button is not enabled again here, because a successful save
                            // leaves this screen.
                            Analytics.trackEvent(result = "success")

                            // Opens the main screen once the preferences are saved
                            val showMainScreenIntent = NavDeepLinkBuilder(HomeLinkConnectApp.instance)
                                    .setGraph(R.navigation.main_screen_activity_nav_graph)
                                    .setDestination(R.id.mainScreenFragment)
                                    .setComponentName(MainScreenNavHostActivity::class.java)
                                    .createPendingIntent()
                            // Sending the pending intent starts MainScreenNavHostActivity at
                            // mainScreenFragment. Nothing here finishes this fragment or its
                            // activity.
                            showMainScreenIntent.send()
                        }
                    })
                }
    }

    // Called from request callbacks, so it must tolerate a view that has already been torn down.
    private fun updateDoneButtonState(isEnabled: Boolean) {
        // A request callback can arrive after the view is destroyed; there is no button then.
        if (view == null) return
        optInPreferencesDoneButton.apply {
            this.isEnabled = isEnabled
            // For example, false disables the button and dims its text to white_38_alpha, and true
            // restores it to white.
            setTextColor(this@CreateAccountOptInPreferencesFragment.resources.getColor(if (isEnabled) R.color.white else R.color.white_38_alpha))
        }
    }
}
