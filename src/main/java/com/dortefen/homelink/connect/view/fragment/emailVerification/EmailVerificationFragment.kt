package com.dortefen.homelink.connect.view.fragment.emailVerification

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.devices.AuthManager
import app.devices.ConnectDialogs
import data.Resource
import data.ResourceState
import com.amplifyframework.auth.AuthException
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.ColorHelper
import resources.StringResources
import viewmodel.EmailVerificationViewModel

/**
 * A fragment for email verification which allows a user to provide a verification code to verify an account.
 * It also allows resending verification codes, signing in and out and refreshing various details.
 * If account verification is successful, the user is signed in and taken to the opt-in preferences screen.
 * If the user details show the account is already verified, the app navigates to the Main Screen.
 */
class EmailVerificationFragment : Fragment(), AuthManager.AuthCallbacks, TextWatcher {
    private var email: String? = null
    private var password: String? = null
    private lateinit var emailVerificationFragmentViewModel: EmailVerificationViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_email_verification, container, false)
        // The ViewModel is scoped to this fragment, so it outlives view recreation on
        // configuration change.
        emailVerificationFragmentViewModel = ViewModelProvider(this)[EmailVerificationViewModel::class.java]
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called when the view is created.
     * Binds the necessary screen click listeners to the buttons.
     */
    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Retrieve the email and password passed in the arguments
        // If not present, the values of email and password are set to empty strings
        email = arguments?.getString("EMAIL_VERIFICATION_EMAIL_KEY") ?: ""
        password = arguments?.getString("PASSWORD_KEY") ?: ""

        // Binding happens first so the text view shows the argument email before any fetched value
        // replaces it.
        bindViews()

        // Get the email address as currently stored in the user details
        if (email.isNullOrEmpty()) {
            // The warning flag is false, so the initial load never shows the unverified-email
            // dialog.
            observeUserDetails(true, false)
        }

        // Add refresh listener
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer).apply {
            setOnRefreshListener {
                // Force refresh of user details; a user still unverified is told to verify
                observeUserDetails(true, true)
            }
            setColorSchemeColors(
                ColorHelper.instance.getColor(
                    R.color.blue_light
                )
            )
        }

        requireView().findViewById<TextInputEditText>(ViewIds.emailVerificationCode)
            .addTextChangedListener(this)

        // This sets the initial button state: verify stays disabled until the code field holds 6
        // characters.
        updateVerifyButtonFromCode()
    }

    override fun onSuccess() {
        // Navigation must run on the UI thread. If the fragment is no longer attached, activity is
        // null and nothing happens.
        activity?.runOnUiThread { navigateToCreateAccountOptIn() }
    }

    override fun onError() {
        ConnectDialogs.instance.showErrorSnackbar(
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer),
            StringResources.instance.getString(R.string.unknown_issue)
        )
    }

    /**
     * Observes the user details from the ViewModel.
     * When a user signs in, if they are already verified then they are taken
     * to the Main Screen. If the email is not verified, then they remain on the
     * email verification screen.
     * @param forceRefresh Forces a refresh of the user details if true.
     * @param isWarnUnverifiedUser If a user signs in with an unverified email,
     * a dialog is shown notifying them to verify their email.
     */
    private fun observeUserDetails(forceRefresh: Boolean, isWarnUnverifiedUser: Boolean) {
        // The observer is bound to the view lifecycle, so updates stop once the view is destroyed.
        emailVerificationFragmentViewModel.fetchUserDetails(forceRefresh).observe(viewLifecycleOwner) {
            handleUserDetails(it, isWarnUnverifiedUser)
        }
    }

    /** Called when the user attempts to verify their account. */
    private fun onVerifyClicked(verifyButton: View) {
        val verificationCode =
            requireView().findViewById<TextInputEditText>(ViewIds.emailVerificationCode)
                .text.toString()

        // The code must be exactly 6 characters, the same rule the verify button uses. isBlank
        // still matters because six spaces pass the length check.
        if (email == null || verificationCode.isBlank() || verificationCode.length != 6) {
            return
        }

        // Both buttons stay disabled while the request is in flight, so a second tap cannot send a
        // duplicate confirm or resend.
        setResendAndVerifyEnabled(false)

        // On success the buttons stay disabled and sign-in with the stored credentials follows.
        // Only the failure path re-enables them.
        AuthManager.instance.confirmSignUp(email!!, verificationCode, ::signInWithStoredCredentials) { exception ->
            activity?.runOnUiThread {
                // This enables verify whatever the code length is. Later edits to the code field
                // re-apply the 6-character rule.
                setResendAndVerifyEnabled(true)
                val dialogText: String
                val dialogTitle: String
                val dialogAction: ConnectDialogs.DialogAction
                when (exception) {
                    is AuthException.NotAuthorizedException -> {
                        dialogTitle = StringResources.instance.getString(R.string.email_verification_error_title)
                        dialogText = StringResources.instance.getString(R.string.email_verification_error)
                        dialogAction = ConnectDialogs.DialogAction({}, StringResources.instance.getString(R.string.try_again))
                    }
                    is AuthException.CodeMismatchException -> {
                        dialogTitle = StringResources.instance.getString(R.string.email_verification_error_title)
                        dialogText = StringResources.instance.getString(R.string.email_verification_code_error)
                        dialogAction = ConnectDialogs.DialogAction({}, StringResources.instance.getString(R.string.try_again))

                    }
                    is AuthException.CodeExpiredException -> {
                        val cancelAction = ConnectDialogs.DialogAction({}, StringResources.instance.getString(R.string.cancel))
                        // For an expired code, the primary action sends a new code instead of just
                        // dismissing the dialog.
                        val resendAction = ConnectDialogs.DialogAction({ triggerResendCode() }, StringResources.instance.getString(R.string.try_again))
                        ConnectDialogs.instance.showGenericDialog(
                            StringResources.instance.getString(R.string.email_verification_error_title),
                            StringResources.instance.getString(R.string.verification_code_timeout),
                            primaryAction = resendAction,
                            secondaryAction = cancelAction,
                            primaryButtonText = StringResources.instance.getString(R.string.resend_verification),
                            secondaryButtonText = StringResources.instance.getString(R.string.cancel))
                        // This return is needed: the other branches assign dialogTitle, dialogText
                        // and dialogAction for the shared call below, but this branch shows its
                        // own two-button dialog and leaves them unassigned.
                        return@runOnUiThread
                    }
                    else -> {
                        // Other failures show the exception's own message, falling back to
                        // unknown_issue when it has none.
                        ConnectDialogs.instance.showErrorSnackbar(requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer), exception.message ?: StringResources.instance.getString(R.string.unknown_issue))
                        return@runOnUiThread
                    }
                }
                ConnectDialogs.instance.showGenericDialog(dialogTitle, dialogText, StringResources.instance.getString(R.string.try_again), primaryAction = dialogAction)
            }
        }
    }

    private fun signInWithStoredCredentials() {
        // If either credential is null, this returns silently and no message is shown.
        if (email == null || password == null) {
            return
        }

        // A successful sign-in reaches onSuccess, which moves to the opt-in screen.
        AuthManager.instance.signIn(email!!, password!!, ::onSuccess) { response ->
            ConnectDialogs.instance.showErrorSnackbar(requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer),
                response?.message ?: StringResources.instance.getString(R.string.unknown_issue))
        }
    }

    /**
     * Navigates the user to an opt-in screen after completing the verification process.
     * If they are on the wrong screen they are not navigated away.
     */
    private fun navigateToCreateAccountOptIn() {
        val navController = findNavController()
        // Navigation only happens while this destination is current. A late or repeated success
        // callback after the user has left would otherwise use an action the current destination
        // does not have, and navigate would throw.
        if (navController.currentDestination?.id == R.id.emailVerificationFragment2) {
            navController.navigate(R.id.action_emailVerificationFragment2_to_createAccountOptInPreferencesFragment)
        }
    }

    /**
     * Handles the user details returned from the ViewModel.
     * If the email is verified, the user is taken to the Main Screen.
     * Otherwise, they remain on the Email Verification Screen.
     * @param isWarnUnverifiedUser If a user signs in with an unverified email,
     * a dialog is shown notifying them to verify their email.
     */
    private fun handleUserDetails(
        resource: Resource<UserDetails>?,
        isWarnUnverifiedUser: Boolean
    ) {
        // The email text updates whenever data is present, even when the state is an error.
        resource?.data?.let {
            requireView().findViewById<TextView>(ViewIds.emailVerificationEmailTextView).text =
                it.email
        }

        // Create dialog action to retry certain actions depending on state
        val retryAction = ConnectDialogs.DialogAction(
            { observeUserDetails(true, isWarnUnverifiedUser) },
            StringResources.instance.getString(R.string.retry)
        )

        // Update refresh ui
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer).isRefreshing =
            resource?.state == ResourceState.Loading
        // Handle resource state
        when (resource?.state) {
            ResourceState.Waiting -> {
                // Do nothing
            }

            ResourceState.Loading -> {
                // Do nothing
            }

            ResourceState.Success -> {
                resource.data?.let {
                    // The email from the fetched user details replaces the argument value, and
                    // later verify and resend requests use it.
                    email = it.email

                    if (it.isVerified) {
                        navigateToMainScreenIfVerified(it.isVerified)
                    } else if (isWarnUnverifiedUser) {
                        // If user refreshes and is unverified, notify them to verify
                        val alreadyVerifiedEmailAction = ConnectDialogs.DialogAction({})
                        ConnectDialogs.instance.showEmailNotVerifiedDialog(
                            alreadyVerifiedEmailAction
                        )
                    }
                }
            }

            ResourceState.NetworkError -> {
                ConnectDialogs.instance.showNetworkErrorDialog(retryAction)
            }

            ResourceState.ServerError -> {
                ConnectDialogs.instance.showServerErrorDialog(retryAction)
            }

            ResourceState.ClientError -> {
                ConnectDialogs.instance.showErrorSnackbar(
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer),
                    StringResources.instance.getString(R.string.unknown_issue)
                )
            }

            ResourceState.UnknownError -> {
                ConnectDialogs.instance.showErrorSnackbar(
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer),
                    StringResources.instance.getString(R.string.unknown_issue)
                )
            }

            else -> {
                // A null resource also lands here, because its state is null, so emitting null
                // from fetchUserDetails crashes the screen.
                throw Exception("State Unknown")
            }
        }
    }

    /**
     * Sends a request to resend a verification email if email is not null.
     * Shows a dialog confirming the email was sent, or an error snackbar on failure.
     */
    private fun triggerResendCode() {
        val action = ConnectDialogs.DialogAction({})
        // Without an email this returns before disabling anything, so the buttons keep their
        // state.
        val emailAddress = email ?: return

        setResendAndVerifyEnabled(false)

        AuthManager.instance.resendSignUpCode(
            email = emailAddress,
            successCallback = {
                activity?.runOnUiThread {
                    setResendAndVerifyEnabled(true)
                    // Order matters: setResendAndVerifyEnabled(true) enables verify
                    // unconditionally, so this call disables it again unless the code is 6
                    // characters.
                    updateVerifyButtonFromCode()
                    ConnectDialogs.instance.showResendEmailDialog(
                        action,
                        StringResources.instance.getFormattedString(
                            R.string.weve_sent_a_verification_email,
                            email!!
                        )
                    )
                }
            },
            errorCallback = { error ->
                activity?.runOnUiThread {
                    setResendAndVerifyEnabled(true)
                    // This also re-applies the 6-character rule after the unconditional re-enable
                    // above.
                    updateVerifyButtonFromCode()
                    ConnectDialogs.instance.showErrorSnackbar(
                        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer),
                        error.message ?: getString(R.string.unknown_issue)
                    )
                }
            }
        )
    }

    /** Enables/disables the resend and verify buttons. */
    private fun setResendAndVerifyEnabled(enabled: Boolean) {
        // The text colour is set alongside isEnabled, so both buttons look enabled or dimmed
        // together.
        requireView().findViewById<MaterialButton>(ViewIds.verifyButton).isEnabled = enabled
        requireView().findViewById<MaterialButton>(ViewIds.resendButton).isEnabled = enabled
        if (enabled) {
            requireView().findViewById<MaterialButton>(ViewIds.verifyButton).setTextColor(
                resources.getColor(R.color.white)
            )
            requireView().findViewById<MaterialButton>(ViewIds.resendButton).setTextColor(
                resources.getColor(R.color.white)
            )
        } else {
            requireView().findViewById<MaterialButton>(ViewIds.verifyButton).setTextColor(
                resources.getColor(R.color.white_38_alpha)
            )
            requireView().findViewById<MaterialButton>(ViewIds.resendButton).setTextColor(
                resources.getColor(R.color.white_38_alpha)
            )
        }
    }

    /** Binds the views on the screen to their respective click listeners. */
    private fun bindViews() {
        requireView().findViewById<MaterialButton>(ViewIds.resendButton).setOnClickListener {
            onResendClicked(it)
        }
        // This shows the argument email; handleUserDetails may overwrite it once user details
        // arrive.
        requireView().findViewById<TextView>(ViewIds.emailVerificationEmailTextView).text = email
        requireView().findViewById<MaterialButton>(ViewIds.verifyButton).setOnClickListener {
            onVerifyClicked(it)
        }
        requireView().findViewById<TextView>(ViewIds.abortAccountCreationTextView).setOnClickListener {
            onAbortClicked(it)
        }
    }

    /**
     * Called when the resend button is pressed.
     * Will trigger the sending of a new verification email.
     */
    private fun onResendClicked(resendButton: View) {
        triggerResendCode()
    }

    /**
     * Called when the abort button is pressed.
     * Prompts the user to abort the creation of their account.
     * If the user chooses to abort, the account is signed out
     * and the user is taken to the main screen.
     */
    private fun onAbortClicked(cancelButton: View) {
        val action = ConnectDialogs.DialogAction({ signOutAndNavigateToMain() })
        ConnectDialogs.instance.showAbortAccountCreationDialog(action)
    }

    /**
     * Navigates the user to the main screen activity
     * if their account is verified.
     */
    private fun navigateToMainScreenIfVerified(isVerified: Boolean) {
        if (isVerified) {
            // A pending intent built from the application context starts MainScreenNavHostActivity
            // at mainScreenFragment.
            NavDeepLinkBuilder(HomeLinkConnectApp.getInstance())
                .setGraph(R.navigation.main_screen_activity_nav_graph)
                .setDestination(R.id.mainScreenFragment)
                .setComponentName(MainScreenNavHostActivity::class.java)
                .createPendingIntent().send()
        }
    }

    // region TextWatcher

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The verify button is re-evaluated after every edit to the code field.
        updateVerifyButtonFromCode()
    }

    // endregion TextWatcher

    /**
     * Updates whether the verification button is enabled.
     * Only enabled when the verification code is 6 characters long.
     */
    private fun updateVerifyButtonFromCode() {
        val code = requireView().findViewById<TextInputEditText>(ViewIds.emailVerificationCode).text.toString()
        // Only the length is checked; the characters themselves are not validated here.
        setVerifyButtonEnabled(code.length == 6)
    }

    private fun setVerifyButtonEnabled(enabled: Boolean) {
        requireView().findViewById<MaterialButton>(ViewIds.verifyButton).isEnabled = enabled
        if (enabled) {
            requireView().findViewById<MaterialButton>(ViewIds.verifyButton).setTextColor(
                resources.getColor(R.color.white)
            )
        } else {
            requireView().findViewById<MaterialButton>(ViewIds.verifyButton).setTextColor(
                resources.getColor(R.color.white_38_alpha)
            )
        }
    }

    /**
     * Signs the user out and deep links to the main screen.
     */
    private fun signOutAndNavigateToMain() {
        // Navigation starts right after signOut is invoked and does not wait for any result from
        // it.
        AuthManager.instance.signOut()

        NavDeepLinkBuilder(HomeLinkConnectApp.getInstance())
            .setGraph(R.navigation.main_screen_activity_nav_graph)
            .setDestination(R.id.mainScreenFragment)
            .setComponentName(MainScreenNavHostActivity::class.java)
            .createPendingIntent().send()
    }

    companion object
}
