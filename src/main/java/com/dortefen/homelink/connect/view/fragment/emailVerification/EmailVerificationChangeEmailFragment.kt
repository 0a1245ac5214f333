/*
 * Lets the user replace the email address on their account while it waits for verification. Each
 * resume attaches the text watcher and input listeners, then asks the view model for fresh user
 * details. The `email` field holds the address last loaded or saved: validation reads it to reject
 * resubmitting the same address, and a verified account opens the main screen. Edits re-check the
 * address pattern to enable the update button. Submitting validates, then sends an update request
 * whose callbacks show dialogs or snackbars, or store the saved address and leave the screen.
 */
package com.dortefen.homelink.connect.view.fragment.emailVerification

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import api.NimbusApiClient
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.dortefen.homelink.connect.model.nimbus.request.UpdateUserRequest
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import app.devices.ConnectDialogs
import retrofit2.Response
import kotlinx.android.synthetic.main.fragment_email_verification_change_email.*
import nimbus.NimbusCall
import data.Resource
import data.ResourceState
import resources.ColorHelper
import resources.StringResources
import viewmodel.EmailVerificationViewModel

/**
 * The fragment is its own TextWatcher, so onResume and onPause can add and remove the same `this`
 * instance and avoid registering it twice.
 */
class EmailVerificationChangeEmailFragment : Fragment(), TextWatcher {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var emailVerificationViewModel: EmailVerificationViewModel
    /**
     * Null until user details arrive or an update succeeds, so the "already sent" check in
     * validateEmail cannot match before then.
     */
    private var email: String? = null
    /**
     * Kept so observeUserDetails can detach the earlier LiveData before it observes the new one.
     */
    private var userDetails: LiveData<Resource<UserDetails>>? = null

    /**
     * Only acts when some view has focus, because the soft keyboard is hidden through that view's
     * window token.
     */
    private fun hideKeyboard() {
        val inputManager = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = requireActivity().currentFocus
        currentFocusedView?.let {
            inputManager.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }

    // Only the latest request is observed, so resumes and retries don't stack observers.
    private fun observeUserDetails(forceRefresh: Boolean) {
        emailVerificationViewModel.getUserDetails(forceRefresh).also { userDetails?.removeObservers(this); userDetails = it }.observe(this) { onUserDetailsChanged(it) }
    }

    private fun onUserDetailsChanged(result: Resource<UserDetails>?) = handleUserDetails(result)

    /**
     * A null result is ignored. Any data present is applied before the state is checked, so an
     * error result that still carries details can update the stored email or navigate. Network and
     * server errors get a dialog with a retry action, client and unknown errors get a snackbar,
     * and any other state does nothing.
     */
    private fun handleUserDetails(result: Resource<UserDetails>?) {
        result?.run {
            data?.let {
                updateDetails(it)
            }
            // Retry re-runs the details request with the force-refresh flag set, as onResume does.
            val retryAction = ConnectDialogs.DialogAction(
                callback = { requestUserDetails(true) },
                name = StringResources.string(R.string.retry)
            )
            when (state) {
                ResourceState.NetworkError ->
                    ConnectDialogs.showNetworkErrorDialog(
                        primaryAction = retryAction,
                    )
                ResourceState.ServerError ->
                    ConnectDialogs.showServerErrorDialog(
                        primaryAction = retryAction
                    )
                ResourceState.ClientError ->
                    ConnectDialogs.showErrorSnackbar(
                        emailVerificationChangeEmailRelativeLayout,
                        StringResources.string(R.string.unknown_issue)
                    )
                ResourceState.UnknownError ->
                    ConnectDialogs.showErrorSnackbar(
                        emailVerificationChangeEmailRelativeLayout,
                        StringResources.string(R.string.unknown_issue)
                    )
                else -> {}
            }
        }
    }

    /**
     * The address is stored before the verification check, so it is current even if this call
     * opens the main screen.
     */
    private fun updateDetails(details: UserDetails) {
        email = details.email
        navigateIfVerified(details.isVerified)
    }

    /**
     * The background colour follows the enabled flag, so a disabled button also looks inactive.
     */
    private fun setUpdateButtonEnabled(enabled: Boolean) {
        updateEmailButton.isEnabled = enabled
        updateEmailButton.setBackgroundColor(if (enabled) ColorHelper.color(R.color.blue_light) else ColorHelper.color(R.color.background_secondary))
    }

    private fun setupListeners() {
        emailEditText.setOnEditorActionListener { view: TextView, actionId: Int, event: KeyEvent? ->
            onEditorAction(view, actionId, event)
        }
        updateEmailButton.setOnClickListener { view -> onUpdateClicked(view) }
    }

    /**
     * Returning true for Done consumes the action even when validation fails, so the field's
     * default Done handling does not run. Other actions return false and keep their default
     * handling.
     */
    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            val newEmail = emailEditText.text.toString()
            if (validateEmail()) {
                updateEmail(newEmail)
            }
            return true
        }
        return false
    }

    private fun onUpdateClicked(view: View) {
        val newEmail = emailEditText.text.toString()
        if (validateEmail())
            updateEmail(newEmail)
    }

    private fun updateEmail(newEmail: String) {
        // The button stays disabled while the request runs, which blocks duplicate submissions.
        // Each callback below turns it back on.
        updateEmailButton.isEnabled = false
        val retry = ConnectDialogs.DialogAction(
            callback = { retryEmailUpdate(newEmail) },
            name = StringResources.string(R.string.retry)
        )
        val discard = ConnectDialogs.DialogAction(
            callback = { findNavController().popBackStack() },
            name = StringResources.string(R.string.discard_changes)
        )
        // Only the address is filled in the request, and the other three arguments are null.
        val call = NimbusApiClient.api.updateUser(UpdateUserRequest(null, null, newEmail, null))
        call.enqueue(object : NimbusCall.Callback<NimbusResponseEnvelope<UserDetails>> {
            override fun onServerError(response: Response<*>) {
                updateEmailButton.isEnabled = true
                ConnectDialogs.showServerErrorDialog(retry, discard)
            }
            // Shows the message carried in the server's error envelope rather than a generic
            // string.
            override fun onError(response: Response<NimbusResponseEnvelope<UserDetails>>, errorResponse: NimbusErrorEnvelope) { updateEmailButton.isEnabled = true; ConnectDialogs.showErrorSnackbar(emailVerificationChangeEmailRelativeLayout, errorResponse.message) }
            override fun onSuccess(response: Response<NimbusResponseEnvelope<UserDetails>>, data: NimbusResponseEnvelope<UserDetails>) {
                // Storing the returned address means a later submit of it fails validation.
                // setText also fires afterTextChanged, which clears the field error and recomputes
                // the button state.
                updateEmailButton.isEnabled = true; setEmail(data.data.email); emailEditText.setText(data.data.email)
                // Leave this screen only while it is still the current destination
                findNavController().apply { currentDestination?.run { if (id == R.id.emailVerificationChangeEmailFragment2) popBackStack() } }
            }
            override fun onFailure(e: Throwable) { updateEmailButton.isEnabled = true; ConnectDialogs.showErrorSnackbar(emailVerificationChangeEmailRelativeLayout, StringResources.string(R.string.unknown_issue)) }
            override fun onNetworkFailure(e: Throwable) {
                updateEmailButton.isEnabled = true; ConnectDialogs.showNetworkErrorDialog(retry, discard)
            }
        })
    }

    private fun requestUserDetails(forceRefresh: Boolean) = observeUserDetails(forceRefresh)

    private fun setEmail(email: String?) {
        this.email = email
    }

    private fun retryEmailUpdate(newEmail: String) = updateEmail(newEmail)

    /**
     * Checks the pattern only, not the stored address. The button can therefore be enabled for the
     * current address, and validateEmail reports the clash when the user submits.
     */
    private fun validateInputState() {
        val emailText = emailEditText.text.toString()
        setUpdateButtonEnabled(Patterns.EMAIL_ADDRESS.matcher(emailText).matches())
    }

    private fun validateEmail(): Boolean {
        val emailText = emailEditText.text.toString()
        val errorText = when {
            !Patterns.EMAIL_ADDRESS.matcher(emailText).matches() -> StringResources.string(R.string.not_a_valid_email_address)
            email == emailText -> StringResources.string(R.string.verification_already_sent_to_this)
            else -> null
        }
        emailTextInputLayout.error = errorText
        return errorText == null
    }

    /**
     * Opens the main screen destination inside MainScreenNavHostActivity by sending a pending
     * intent built from the application instance, not through this fragment's nav controller.
     */
    private fun navigateIfVerified(isVerified: Boolean) {
        if (isVerified) {
            hideKeyboard()
            NavDeepLinkBuilder(HomeLinkConnectApp.getInstance())
                .setGraph(R.navigation.main_screen_activity_nav_graph)
                .setDestination(R.id.mainScreenFragment)
                .setComponentName(MainScreenNavHostActivity::class.java)
                .createPendingIntent()
                .send()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_email_verification_change_email, container, false)
        // Passing `this` scopes the view model to this fragment rather than to its activity.
        emailVerificationViewModel = ViewModelProvider(this)[EmailVerificationViewModel::class.java]
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Undoes only the watcher added in onResume. Editor and click listeners stay set and are
     * replaced on the next resume.
     */
    override fun onPause() {
        super.onPause()
        emailEditText.removeTextChangedListener(this)
    }

    /**
     * Every resume forces a refresh of user details, which catches a verification completed
     * elsewhere. validateInputState then sets the button's initial state from whatever text is
     * already in the field.
     */
    override fun onResume() {
        super.onResume()
        emailEditText.addTextChangedListener(this)
        setupListeners()
        observeUserDetails(true)
        validateInputState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Builder(graph) makes the graph's start destination the top-level screen for the toolbar.
        // The fallback listener returns false, so an up press with nowhere to go is reported as
        // unhandled.
        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { return@setFallbackOnNavigateUpListener false }
            .build()
        emailVerificationUpdateEmailToolbar.setupWithNavController(navController, appBarConfiguration)
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Any edit clears a previous validation error before the button state is recomputed.
     */
    override fun afterTextChanged(s: Editable?) {
        emailTextInputLayout.error = null
        validateInputState()
    }


}
