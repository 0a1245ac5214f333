/*
 * Lets a user request a password reset by email through Amplify Auth, then moves to the
 * verification screen carrying the trimmed email. The view starts with the reset button disabled,
 * and the text watcher enables it once the field holds any text. A submit, from a tap or Enter,
 * hides the keyboard, validates the address, disables the button and sends the request. Amplify
 * answers on its own thread, so both outcomes are posted back to the UI thread. Success navigates
 * on; failure logs, shows a dialog and re-enables the button.
 */
package com.dortefen.homelink.connect.view.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.devices.ConnectDialogs
import resources.ColorHelper
import resources.StringResources

/**
 * Registers itself as the email field's TextWatcher, so the button state follows every edit,
 * including the text set from arguments in onResume.
 */
class ResetPasswordFragment : Fragment(), TextWatcher {

    private val logTag = "ResetPasswordFragment"
    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Runs on the UI thread via onResetError. It re-enables the button first so the user can retry
     * after closing the dialog. Two exception types get their own message, and every other
     * AuthException gets the generic failure dialog.
     */
    private fun showResetError(error: AuthException, action: ConnectDialogs.DialogAction) {
        setResetButtonEnabled(true)
        when (error) {
            is AuthException.NotAuthorizedException -> {
                ConnectDialogs.showErrorDialog(
                    title = StringResources.getString(R.string.password_reset_failed),
                    message = StringResources.getString(R.string.your_password_has_not_been_reset),
                    closeButtonText = StringResources.getString(R.string.try_again),
                    closeAction = action
                )
            }

            is AuthException.LimitExceededException -> {
                ConnectDialogs.showErrorDialog(
                    title = StringResources.getString(R.string.password_reset_failed),
                    message = StringResources.getString(R.string.password_limit_exceeded),
                    closeButtonText = StringResources.getString(R.string.try_again),
                    closeAction = action
                )
            }

            else -> {
                ConnectDialogs.showPasswordResetFailureDialog(action)
            }
        }
    }

    /**
     * Shows at most one error, on the email layout, and returns false when the trimmed text is not
     * a valid address. The stale error is cleared first, so a corrected address loses its message
     * on the next submit.
     */
    private fun validateEmail(): Boolean {
        var formOk = true
        var focusRequest: View? = null

        val emailEditText: TextInputEditText = requireView().findViewById(R.id.userIdEditText)
        // Trimmed as in the reset request, so surrounding spaces don't make a valid address fail.
        val email = emailEditText.text.toString().trim()
        val emailTextInputLayout: TextInputLayout = requireView().findViewById(R.id.userIdTextInputLayout)

        emailTextInputLayout.error = null

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailTextInputLayout.error = StringResources.getString(R.string.not_a_valid_email_address)
            focusRequest = emailEditText
            formOk = false
        }

        // Focus is posted through the app's current activity, so nothing happens when the app has
        // no current activity.
        if (!formOk) {
            val hostActivity = HomeLinkConnectApp.getInstance().currentActivity
            hostActivity?.runOnUiThread { focusInvalidField(focusRequest) }
        }

        return formOk
    }

    private fun focusInvalidField(focusRequest: View?) {
        focusRequest?.requestFocus()
    }

    /**
     * Hides the keyboard only while the input method is accepting text and some view in the
     * current activity has focus.
     */
    private fun hideKeyboard() {
        val imm = requireActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        if (imm.isAcceptingText) {
            val hostActivity = HomeLinkConnectApp.getInstance().currentActivity
            hostActivity?.let {
                val focusedView: View? = hostActivity.currentFocus
                if (focusedView != null) imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
            }
        }
    }

    /**
     * Colours are set together with isEnabled, so the disabled look always matches the disabled
     * state.
     */
    private fun setResetButtonEnabled(enabled: Boolean) {
        val resetPasswordButton: MaterialButton = requireView().findViewById(R.id.resetPasswordButton)
        resetPasswordButton.isEnabled = enabled
        val backgroundColorId = if (enabled) R.color.blue_light else R.color.background_secondary
        resetPasswordButton.setBackgroundColor(ColorHelper.getColor(backgroundColorId))
        val textColorId = if (enabled) R.color.white else R.color.white_60_alpha
        resetPasswordButton.setTextColor(ColorHelper.getColor(textColorId))
    }

    private fun navigateToVerification() {
        val navController = findNavController()
        val currentDestination: NavDestination? = navController.currentDestination
        // The guard skips navigation when the controller has already left this screen, so a late
        // success callback can't push the verification screen from elsewhere.
        if (currentDestination?.id == R.id.resetPasswordFragment) {
            val emailEditText: TextInputEditText = requireView().findViewById(R.id.userIdEditText)
            val email = emailEditText.text.toString().trim()
            // This key is how the verification screen receives the address, and it must match the
            // key that screen reads.
            val emailVerificationArgs = bundleOf(
                "EMAIL_VERIFICATION_EMAIL_KEY" to email
            )
            navController.navigate(R.id.action_resetPasswordFragment_to_resetPasswordVerificationFragment, emailVerificationArgs)
        }
    }

    /**
     * Called from every onResume. Both setters replace any earlier listener, so repeated resumes
     * don't stack handlers.
     */
    private fun setupListeners() {
        val emailEditText: TextInputEditText = requireView().findViewById(R.id.userIdEditText)
        emailEditText.setOnKeyListener { v, keyCode, event -> handleEnterKey(v, keyCode, event) }

        val resetPasswordButton: MaterialButton = requireView().findViewById(R.id.resetPasswordButton)
        resetPasswordButton.setOnClickListener { view -> onResetClicked(view) }
    }

    /**
     * LISTENERS
     */
    private fun handleEnterKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only ACTION_DOWN submits, so one Enter press produces one request and not two (down and
        // up). Returning true consumes the key. Like a tap, it submits only while the button is
        // enabled, so no second reset is sent while one is pending.
        return if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (requireView().findViewById<MaterialButton>(R.id.resetPasswordButton).isEnabled) submitReset()
            true
        } else {
            false
        }
    }

    private fun onResetClicked(view: View) {
        submitReset()
    }

    /**
     * Shared by the button and the Enter key. A failed validation sends nothing and leaves the
     * button enabled.
     */
    private fun submitReset() {
        hideKeyboard()

        if (validateEmail()) {
            // Disabled before the request so a second tap can't send a duplicate reset while one
            // is pending.
            setResetButtonEnabled(false)

            // Passed to the error dialogs as their close action, so closing a dialog only
            // dismisses it and sends no new request.
            val noopAction = ConnectDialogs.DialogAction({ /* NoOp */ }, StringResources.getString(R.string.retry))
            val emailEditText: TextInputEditText = requireView().findViewById(R.id.userIdEditText)
            val email = emailEditText.text.toString().trim()

            // The success lambda posts to the UI thread here, and the error path posts inside
            // onResetError. Both use activity?, so a result that arrives after the fragment is
            // detached is dropped.
            Amplify.Auth.resetPassword(email,
                { result: AuthResetPasswordResult -> activity?.runOnUiThread { onResetSuccess(result) } },
                { error: AuthException -> onResetError(error, noopAction) }
            )
        }
    }

    private fun onResetSuccess(result: AuthResetPasswordResult) {
        Log.i(logTag, "Password reset OK: $result")
        navigateToVerification()
    }

    private fun onResetError(error: AuthException, action: ConnectDialogs.DialogAction) {
        Log.e(logTag, "Password reset failed", error)
        activity?.runOnUiThread { showResetError(error, action) }
    }

    /*
     * TextWatcher methods
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* NoOp */ }

    /**
     * Uses the untrimmed text, so a field holding only spaces enables the button, but
     * validateEmail then rejects it on submit.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val emailEditText: TextInputEditText = requireView().findViewById(R.id.userIdEditText)
        val email = emailEditText.text.toString()
        setResetButtonEnabled(email.isNotEmpty())
    }

    override fun afterTextChanged(s: Editable?) { /* NoOp */ }

    /*
     * Fragment lifecycle methods
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts disabled, before the watcher is attached, so an empty field can't be submitted.
        setResetButtonEnabled(false)
        val emailEditText: TextInputEditText = view.findViewById(R.id.userIdEditText)
        // Added once per created view, in onViewCreated rather than onResume, so the watcher isn't
        // registered twice.
        emailEditText.addTextChangedListener(this)

        val navController = findNavController()
        val navGraph = navController.graph
        // The builder is given the whole graph, so only the graph's start destination counts as
        // top-level. A navigate-up with nowhere to go returns false instead of taking any fallback
        // action.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        val toolbar: MaterialToolbar = view.findViewById(R.id.resetPasswordToolbar)
        // Binds the toolbar title and up button to the nav controller using the configuration
        // above.
        toolbar.setupWithNavController(navController, appBarConfiguration)
    }

    override fun onResume() {
        super.onResume()
        setupListeners()

        val emailEditText: TextInputEditText = requireView().findViewById(R.id.userIdEditText)
        // A missing argument leaves the field empty. setText fires onTextChanged, so a prefilled
        // address enables the button right away. This runs on every resume, so the field is reset
        // to the argument each time.
        val emailArg = arguments?.getString("EMAIL_KEY")
        emailEditText.setText(emailArg)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
