/*
 * Shows the user's email newsletter opt-in and a shortcut to the system notification settings, and
 * saves the opt-in when the user leaves. On each resume it checks the session. If the check
 * succeeds, it shows the email section, loads the user's details and keeps the cloud value as the
 * starting point; if it fails, it hides that section. Leaving by the toolbar arrow or a back press
 * compares the switch with the starting value. If they differ, it sends an update request and
 * navigates back only after success; otherwise it pops back at once. Network and server failures
 * offer to retry the save or to discard the change and leave.
 */
package com.dortefen.homelink.connect.view.fragment.account

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import handlers.BackPressHandler
import api.NimbusApiClient
import app.devices.AuthManager
import app.devices.ConnectDialogs
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.dortefen.homelink.connect.model.nimbus.request.UpdateUserRequest
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import nimbus.NimbusCall
import resources.StringResources
import retrofit2.Response
import viewmodel.UserDetailsRepository
import com.dortefen.homelink.connect.R.id as ViewIds

class OptInPreferencesFragment : Fragment(), BackPressHandler {
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Stays null until the user details arrive, and a Boolean never equals null, so a signed-in
     * user who leaves before the details load triggers a save with the switch's current value.
     */
    private var initialNewsletterSubscribed : Boolean? = null
    /**
     * A new repository for each fragment instance, observed in onResume with this fragment as the
     * lifecycle owner.
     */
    private val userDetailsRepository = UserDetailsRepository()

    /**
     * Starts the system screen for this app's notification settings, and the extras that name the
     * app differ by platform level.
     */
    private fun openNotificationSettings() {

        val intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"

        // From Android O the settings screen reads the standard package extra, while earlier
        // versions read the package and uid extras instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("android.provider.extra.APP_PACKAGE", HomeLinkConnectApp.getInstance().packageName)
        } else {
            intent.putExtra("app_package", HomeLinkConnectApp.getInstance().packageName)
            intent.putExtra("app_uid", context?.applicationInfo?.uid)
        }
        startActivity(intent)
    }

    /**
     * Signed-out users never count as changed, so they leave without a request. For example, if
     * the loaded value is false, the switch is now true and the user is signed in, the result is
     * true and leaving saves.
     */
    private fun hasPreferencesChanged() = AuthManager.isSignedIn() && requireView().findViewById<SwitchMaterial>(ViewIds.newsletterSwitch).isChecked != initialNewsletterSubscribed

    /**
     * Closes any loading dialog first, because both outcomes of the session check end here, and
     * then shows or hides the title and the newsletter row together.
     */
    private fun setEmailPreferencesVisible(visible: Boolean) {
        ConnectDialogs.dismissLoadingDialog()
        requireView().findViewById<TextView>(ViewIds.emailPreferencesTitleTextView).visibility = if (visible) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(ViewIds.newsLetterConstraintLayout).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun saveChanges() {
        // Retry runs saveChanges again, which reads the switch again, while discard leaves without
        // saving, so the server keeps its old value.
        val retry = ConnectDialogs.DialogAction({ saveChanges() }, StringResources.getString(R.string.retry))
        val navigateBack = ConnectDialogs.DialogAction({ popBack() }, StringResources.getString(R.string.discard_changes))

        // Only the newsletter flag is filled in, and the other three request fields are passed as
        // null.
        NimbusApiClient.api.updateUser(UpdateUserRequest(null, null, null, requireView().findViewById<SwitchMaterial>(ViewIds.newsletterSwitch).isChecked)).enqueue(object : NimbusCall.Callback<NimbusResponseEnvelope<UserDetails>> {
            // The screen is left only after the server accepts the change, so on any other outcome
            // the user stays here with the switch unchanged.
            override fun onSuccess(
                response: Response<NimbusResponseEnvelope<UserDetails>>,
                data: NimbusResponseEnvelope<UserDetails>,
            ) = popBack()

            override fun onError(
                response: Response<NimbusResponseEnvelope<UserDetails>>,
                errorResponse: NimbusErrorEnvelope,
            ) {
                // The snackbar is shown only while the view still exists.
                view?.findViewById<ScrollView>(ViewIds.preferencesFragmentScrollView)?.let {
                    ConnectDialogs.showErrorSnackbar(it, errorResponse.message)
                }
            }

            override fun onFailure(t: Throwable) = ConnectDialogs.showErrorSnackbar(
                view?.findViewById<ScrollView>(ViewIds.preferencesFragmentScrollView),
                StringResources.getString(R.string.unknown_issue))

            override fun onNetworkFailure(t: Throwable) = ConnectDialogs.showNetworkErrorDialog(retry, navigateBack)

            override fun onServerError(response: Response<*>) = ConnectDialogs.showServerErrorDialog(retry, navigateBack)
        })
    }

    private fun popBack() {
        findNavController().popBackStack()
    }

    private fun onNavigationClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Same decision as onBackPressed, so the toolbar arrow and a back press behave alike.
        if (hasPreferencesChanged())
            saveChanges()
        else
            popBack()
    }

    private fun onNotificationsClicked(@Suppress("UNUSED_PARAMETER") view: View) = openNotificationSettings()

    override fun onBackPressed() {
        if (hasPreferencesChanged())
            saveChanges()
        else
            popBack()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_opt_in_preferences, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        ConnectDialogs.refreshDialogs()
        // Runs on every resume, so returning from the system notification settings repeats the
        // check and reloads the opt-in.
        AuthManager.ensureSession(object : AuthManager.AuthCallbacks {
            override fun onSuccess() {
                // Views are touched only on the UI thread, and if the fragment has no activity the
                // block never runs.
                activity?.runOnUiThread {
                    setEmailPreferencesVisible(true)
                    // The switch and the saved choice start from the user's opt-in on the cloud.
                    userDetailsRepository.getUserDetails(true).observe(this@OptInPreferencesFragment) { resource ->
                        resource?.data?.let {
                            requireView().findViewById<SwitchMaterial>(ViewIds.newsletterSwitch).isChecked = it.optInEmails
                            initialNewsletterSubscribed = it.optInEmails
                        }
                    }
                }
            }

            override fun onError() {
                activity?.runOnUiThread { setEmailPreferencesVisible(false) }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        // Built from the whole graph, so the graph's start destination counts as the toolbar's top
        // level.
        appBarConfiguration = AppBarConfiguration(navController.graph)
        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.preferencesToolbar)
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)
        // Set after setupWithNavController, replacing the navigation listener that call installs,
        // so the toolbar arrow goes through the save check instead of navigating directly.
        toolbar.setNavigationOnClickListener(::onNavigationClicked)
        // Tapping the notifications row leaves the app for the system settings, and coming back
        // triggers onResume again.
        requireView().findViewById<ConstraintLayout>(ViewIds.notificationsConstraintLayout).setOnClickListener(::onNotificationsClicked)
    }
}
