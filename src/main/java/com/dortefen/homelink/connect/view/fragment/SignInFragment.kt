/*
 * Drives the email and password sign-in screen: the log-in button is enabled only while both
 * fields hold text, a click checks the email format and password rule, and the credentials then go
 * to AuthManager.signIn behind a loading dialog. When AuthManager reports success, the fragment
 * observes LogInViewModel.signInResult and routes on the returned state: a verified user gets a
 * success dialog that opens the main screen, an unverified one triggers a user-attribute fetch
 * that picks an email verification route, and error states show a snackbar or a retry dialog.
 * Authentication exceptions lead to navigation instead, either into the account creation graph for
 * unconfirmed users or to a forgot-password dialog for rejected credentials. The shared Analytics
 * sign-in flag ties the start, success and exit events together across the fragment's lifetime.
 */
package com.dortefen.homelink.connect.view.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import app.devices.AppPreferences
import app.devices.AuthManager
import app.devices.ConnectDialogs
import app.devices.ConnectDialogs.DialogAction
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import com.dortefen.homelink.connect.view.dialog.UpdateIsHereDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import data.ResourceState
import data.Resource
import analytics.Analytics
import validation.InputValidators
import resources.ColorHelper
import resources.StringResources
import viewmodel.LogInViewModel

/**
 * Registers itself as the TextWatcher for both input fields, so one onTextChanged handles edits to
 * either field.
 */
class SignInFragment : Fragment(), TextWatcher {

    /**
     * Scoped to this fragment by ViewModelProvider(this), so it is created in onCreateView before
     * any listener that calls observeSignInResult can run.
     */
    private lateinit var logInFragmentViewModel: LogInViewModel
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sign_in, container, false)
        logInFragmentViewModel = ViewModelProvider(this)[LogInViewModel::class.java]
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = NavHostFragment.findNavController(this)
        // Built from the whole graph, so the toolbar treats the graph's top-level destinations as
        // roots and shows the up arrow only below them.
        appBarConfiguration = AppBarConfiguration(navController.graph)
        val signInAppBar: MaterialToolbar = requireView().findViewById(R.id.signInToolbar)
        NavigationUI.setupWithNavController(signInAppBar, navController, appBarConfiguration)

        // Starts disabled because both fields are assumed empty when the view is first built;
        // onTextChanged enables it later.
        updateLogInButtonState(false)
        setupListeners()

        // The flag lives in Analytics rather than here, so the start event is logged once per
        // attempt even if the view is recreated.
        if (!Analytics.isSignInStarted) {
            Analytics.logEvent(event = "start-sign-in")
            Analytics.setSignInStarted(true)
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        // Do nothing
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        val userIdText = requireView().findViewById<TextInputEditText>(R.id.userIdEditText).text
        val passwordText = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text
        val hasUserId = !userIdText.isNullOrEmpty()
        val hasPassword = !passwordText.isNullOrEmpty()
        val enabled = hasUserId && hasPassword
        updateLogInButtonState(enabled)
    }

    override fun afterTextChanged(editable: Editable?) {
        // Do nothing
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Still set only if sign-in never succeeded, because onSignInSucceeded clears it; leaving
        // the screen after success therefore logs no exit event.
        if (Analytics.isSignInStarted) {
            Analytics.logEvent(event = "user-exit")
            Analytics.setSignInStarted(false)
        }
        super.onDestroy()
    }

    /**
     * Clears old errors first so a fixed field does not keep its message. Only the first failing
     * field is flagged: "abc" fails the email pattern, so the password rule is not checked on that
     * pass.
     */
    private fun validateInputs(): Boolean {
        val userName = requireView().findViewById<TextInputEditText>(R.id.userIdEditText).text.toString()
        val password = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString()

        requireView().findViewById<TextInputLayout>(R.id.userIdTextInputLayout).error = null
        requireView().findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error = null

        var invalidInputDetected = false
        var focusView: View? = null

        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(userName).matches()) {
            requireView().findViewById<TextInputLayout>(R.id.userIdTextInputLayout).error = StringResources.getString(R.string.not_a_valid_email_address)
            invalidInputDetected = true
            focusView = requireView().findViewById<TextInputEditText>(R.id.userIdEditText)
        } else if (InputValidators.passwordValidator().isValid(password).not()) {
            requireView().findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error = StringResources.getString(R.string.password_must_include_characters)
            invalidInputDetected = true
            focusView = requireView().findViewById<TextInputEditText>(R.id.passwordEditText)
        }
        // Focus moves to the offending field so the user can correct it straight away.
        if (invalidInputDetected) requireActivity().runOnUiThread { focusView?.requestFocus() }
        return !invalidInputDetected
    }

    private fun updateLogInButtonState(enabled: Boolean) {
        val logInButton = requireView().findViewById<MaterialButton>(R.id.logInButton)
        logInButton.apply {
            isEnabled = enabled
            // Enabled and disabled states are shown by both background and text color, not by
            // isEnabled alone.
            setBackgroundColor(ColorHelper.getColor(if(enabled) R.color.blue_light else R.color.background_secondary))
            setTextColor(ColorHelper.getColor(if(enabled) R.color.white else R.color.white_60_alpha))
        }
    }

    private fun setupListeners() {
        val userIdEditText = requireView().findViewById<TextInputEditText>(R.id.userIdEditText)
        val passwordEditText = requireView().findViewById<TextInputEditText>(R.id.passwordEditText)

        // Add text change listeners
        userIdEditText.addTextChangedListener(this)
        passwordEditText.addTextChangedListener(this)

        // Add enter key handler
        passwordEditText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                signIn()
                true
            } else false
        }

        // Add button click handlers
        requireView().findViewById<MaterialButton>(R.id.logInButton).apply {
            setOnClickListener {
                // Sign-in starts only after validateInputs has passed and shown any field error.
                if (validateInputs()) {
                    signIn()
                }
            }
        }

        // Add "Why am I seeing this?" click handler
        requireView().findViewById<TextView>(R.id.whyAmISeeingThisText).setOnClickListener {
            NavHostFragment.findNavController(this@SignInFragment).navigate(R.id.action_signInFragment_to_updateIsHereDialog)
            // The preference is set after navigation has been requested, recording that the update
            // notice was opened from this screen.
            AppPreferences.setShowHomelinkUpdate(true)
        }

        // Add forgot password click handler
        requireView().findViewById<TextView>(R.id.forgotPasswordTextView).setOnClickListener { view ->
            val bundle = bundleOf(
                "EMAIL_KEY" to requireView().findViewById<TextInputEditText>(R.id.userIdEditText).text.toString()
            )
            // Passes the typed email, possibly empty, so the reset screen can prefill it.
            view.findNavController().navigate(R.id.action_signInFragment_to_resetPasswordFragment, bundle)
        }
    }

    private fun handleSignInResult(resource: Resource<*>) {
        // Re-enabled for every state, since signIn disabled the button and each outcome below
        // either leaves this screen or lets the user try again.
        requireView().findViewById<MaterialButton>(R.id.logInButton).isEnabled = true

        // Retry observes the sign-in result again through observeSignInResult rather than
        // resubmitting the credentials.
        val retryAction: DialogAction = DialogAction(
            callback = { observeSignInResult(true) },
            name = StringResources.getString(R.string.retry),
        )

        // Success with null data does nothing further. Any state not listed falls to the empty
        // branch and leaves the screen unchanged apart from the button.
        when (resource.state) {
            ResourceState.Success -> {
                val userDetails: UserDetails? = resource.data as UserDetails?
                userDetails?.let {
                    // A verified user finishes here. Otherwise the attribute fetch in
                    // checkEmailVerified decides where to route.
                    if (it.isVerified) {
                        onSignInSucceeded()
                    } else {
                        checkEmailVerified()
                    }
                }
            }
            ResourceState.ClientError -> ConnectDialogs.showErrorSnackbar(
                view = requireView().findViewById<ScrollView>(R.id.preferencesFragmentScrollView),
                message = StringResources.getString(R.string.client_error),
            )
            // Server and network failures offer a retry dialog, while client and unknown errors
            // only show a snackbar.
            ResourceState.ServerError -> ConnectDialogs.showServerErrorDialog(retryAction)
            ResourceState.NetworkError -> ConnectDialogs.showNetworkErrorDialog(retryAction)
            ResourceState.UnknownError -> ConnectDialogs.showErrorSnackbar(
                view = requireView().findViewById<ScrollView>(R.id.preferencesFragmentScrollView),
                message = StringResources.getString(R.string.unknown_issue),
            )
            else -> {}
        }
    }

    private fun onSignInSucceeded() {
        Analytics.logEvent(event = "success")
        // Cleared before the dialog so that onDestroy does not later log a user-exit event for
        // this successful sign-in.
        Analytics.setSignInStarted(false)

        // The dialog's action opens the main screen through a PendingIntent built from the main
        // screen graph, starting MainScreenNavHostActivity at mainScreenFragment instead of
        // navigating inside this fragment's graph.
        ConnectDialogs.showSignInSuccessDialog(primaryAction = DialogAction(callback = {
            NavDeepLinkBuilder(HomeLinkConnectApp.getInstance())
                .setGraph(R.navigation.main_screen_activity_nav_graph)
                .setDestination(R.id.mainScreenFragment)
                .setComponentName(MainScreenNavHostActivity::class.java)
                .createPendingIntent()
                .send()
        }))
    }

    /**
     * Posted to the UI thread because it is called from AuthManager callbacks and dialog actions.
     * The observer is tied to the view lifecycle, so it stops once the view is destroyed.
     */
    private fun observeSignInResult(forceRefresh: Boolean) {
        activity?.runOnUiThread {
            logInFragmentViewModel.signInResult(forceRefresh).observe(viewLifecycleOwner) { result ->
                handleSignInResult(result)
            }
        }
    }

    private fun signIn() {
        hideKeyboard()
        // Disabled for the duration of the request so repeated taps cannot start a second sign-in;
        // handleSignInResult or the error callback enables it again.
        requireView().findViewById<MaterialButton>(R.id.logInButton).isEnabled = false

        // AuthManager's success only means the credentials were accepted; the user details and
        // their state come from the view model, which is asked to refresh.
        val onSuccessCallback = {
            ConnectDialogs.dismissLoadingDialog()
            observeSignInResult(forceRefresh = true)
        }

        // View updates are wrapped in runOnUiThread so they happen on the UI thread whatever
        // thread AuthManager calls back on.
        val onErrorCallback: (error: Throwable?) -> Unit = { error ->
            activity?.runOnUiThread {
                requireView().findViewById<MaterialButton>(R.id.logInButton).isEnabled = true
                ConnectDialogs.dismissLoadingDialog()
            }

            when (error) {
                is UserNotConfirmedException -> activity?.runOnUiThread {
                    NavHostFragment.findNavController(this@SignInFragment).apply {
                        // Navigates only while still on the sign-in destination, so a repeated or
                        // late callback does not navigate a second time from another screen.
                        if (currentDestination?.id == R.id.signInFragment) {
                            val arg = bundleOf(
                                "EMAIL_VERIFICATION_EMAIL_KEY" to requireView().findViewById<TextInputEditText>(R.id.userIdEditText).text.toString().trim(),
                                "PASSWORD_KEY" to requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString().trim(),
                            )
                            // Replacing the graph makes emailVerificationFragment2 reachable; the
                            // trimmed email and password travel with it in the bundle.
                            setGraph(R.navigation.create_account_nav_graph)
                            navigate(R.id.emailVerificationFragment2, arg)
                        }
                    }
                }
                is NotAuthorizedException -> requireActivity().runOnUiThread {
                    val bundle = bundleOf("EMAIL_KEY" to requireView().findViewById<TextInputEditText>(R.id.userIdEditText).text.toString())
                    val updateHereDialogFragment = UpdateIsHereDialog()
                    updateHereDialogFragment.showForgotPasswordDialog(requireActivity(), bundle)
                }
                else -> {
                    // Any other error, including a null one, is logged and shown as a generic
                    // unknown-issue snackbar.
                    Log.e("SignInFragment", "Error Callback:", error)
                    ConnectDialogs.showErrorSnackbar(
                        requireView().findViewById<ConstraintLayout>(R.id.loginConstraintLayout),
                        StringResources.getString(R.string.unknown_issue),
                    )
                }
            }
        }

        // Shown before the call and dismissed by both callbacks, so it covers the whole request.
        ConnectDialogs.showLoadingDialog()

        AuthManager.signIn(
            email = requireView().findViewById<TextInputEditText>(R.id.userIdEditText).text.toString(),
            password = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString(),
            successCallback = onSuccessCallback,
            errorCallback = onErrorCallback,
        )
    }

    private fun hideKeyboard() {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard only when it is accepting text and a view has focus, since its window
        // token is needed.
        if (inputMethodManager.isAcceptingText) {
            requireActivity().currentFocus?.let {
                inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }
    }

    /**
     * The failure path only logs, so the user stays on this screen with the button already
     * re-enabled.
     */
    private fun checkEmailVerified() {
        AuthManager.fetchUserAttributes(
            onSuccess = { attributes ->
                activity?.runOnUiThread {
                    routeAfterAttributes(attributes)
                }
            },
            onError = { error ->
                Log.e("SignInFragment", "Problems retrieving user attributes", error)
            },
        )
    }

    private fun routeAfterAttributes(attributes: List<AuthUserAttribute>) {
        val navController = NavHostFragment.findNavController(this)

        // Is the Email Address verified for this account
        val attributeKey = AuthUserAttributeKey.custom("email_verified")
        // Counts as unverified only when the value is exactly "false"; a missing attribute or any
        // other value falls through to the checks below.
        val isEmailUnverified = AuthManager.findAttribute(attributes, attributeKey)?.value == "false"

        // Email attached to this account
        val emailAttributeKey = AuthUserAttributeKey.email()
        val emailAddress = AuthManager.findAttribute(attributes, emailAttributeKey)?.value

        val bundle = bundleOf(
            "EMAIL_VERIFICATION_EMAIL_KEY" to emailAddress,
        )

        // Check if the email address is verified and route the user accordingly.
        val actionId = when {
            isEmailUnverified -> R.id.action_signin_to_changeEmailVerificationFragment
            // A verified or unknown status is acted on only from the main screen; from anywhere
            // else the method returns without navigating.
            navController.currentDestination?.id != R.id.mainScreenFragment -> return // not on the main screen, nothing to do
            else -> R.id.action_mainScreenFragment_to_email_verification_nav_graph
        }

        // Both routes receive the account's email, which may be null if the attribute is absent.
        navController.navigate(actionId, bundle)
    }

    companion object
}
