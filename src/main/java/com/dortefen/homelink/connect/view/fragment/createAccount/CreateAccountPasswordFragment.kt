/*
 * Collects the new account's password, checks it in two fields, and calls AuthManager.signUp with
 * the first name, last name and email taken from the fragment arguments, then moves on to email
 * verification. The fragment is its own TextWatcher and focus listener for both password fields:
 * typing refreshes the submit button and clears errors, and losing focus runs validation that sets
 * error or helper text on the layouts. Listeners and the account event bus are attached in
 * onResume and detached in onPause. View lookups go through a cache that onDestroyView empties. An
 * EmailAlreadyExists ErrorEvent opens a dialog that leads back to the email step or to sign-in.
 */
package com.dortefen.homelink.connect.view.fragment.createAccount

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.devices.AuthManager
import app.devices.ConnectDialogs
import app.devices.ConnectDialogs.DialogAction
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.Reason
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import validation.InputValidators
import resources.ColorHelper
import resources.StringResources
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R.id as ViewIds
import threading.UiDispatcher
import events.ErrorEvent
import events.EventRegistrable
import analytics.Analytics
import org.greenrobot.eventbus.ThreadMode

class CreateAccountPasswordFragment : Fragment(), TextWatcher,
    View.OnFocusChangeListener, EventRegistrable {

    /**
     * Taken from the app instance when the fragment is constructed. Registration happens in
     * onResume and unregistration in onPause, so events reach onEvent only while the fragment is
     * resumed.
     */
    private val eventBus: EventBus = HomeLinkConnectApp.getInstance().accountEventBus

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * firstName, lastName and email are filled from the arguments in onViewCreated and fall back
     * to an empty string when a key is missing.
     */
    private var firstName = "";
    private var lastName = "";
    private var email = "";
    /**
     * Set to the trimmed field text in submitPassword. createAccount reads the field again rather
     * than this value.
     */
    private var password = "";

    // View cache to avoid repeated findViewById calls
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Runs when the first field loses focus and checks only that field. Both layouts' errors are
     * cleared first, so a stale mismatch error on the verify layout also disappears. Helper text
     * is set only when there is no error, so the rule text shows once, either as an error or as
     * helper text.
     */
    private fun validatePassword() {
        val passwordEditText =
            findCachedView(ViewIds.passwordEditText) as TextInputEditText

        val password = passwordEditText.text.toString()

        (findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).error = null
        (findCachedView(ViewIds.verifyPasswordTextInputLayout) as TextInputLayout).error = null

        if (!InputValidators.passwordValidator.isValid(password)) {
            val passwordLayout = findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout
            passwordLayout.error =
                StringResources.getString(R.string.password_must_include_characters)
        }
        (findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).helperText =
            if ((findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).error == null) {
                StringResources.getString(R.string.password_must_include_characters)
            } else {
                null
            }
    }

    /**
     * Returns true only when the first password passes the validator and equals the verify text
     * exactly, untrimmed. The match is tested only after the validator passes, so at most one
     * error is set: an invalid first password marks the password layout, and a valid one that
     * differs marks the verify layout.
     */
    private fun validatePasswords(): Boolean {
        val passwordEditText =
            findCachedView(ViewIds.passwordEditText) as TextInputEditText
        val verifyPasswordEditText =
            findCachedView(ViewIds.verifyPasswordEditText) as TextInputEditText

        val password = passwordEditText.text.toString()
        val verifyPassword = verifyPasswordEditText.text.toString()

        (findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).error = null
        (findCachedView(ViewIds.verifyPasswordTextInputLayout) as TextInputLayout).error = null

        var error = false;

        if (!InputValidators.passwordValidator.isValid(password)) {
            (findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).error =
                StringResources.getString(R.string.password_must_include_characters)

            error = true
        } else if (password != verifyPassword) {
            (findCachedView(ViewIds.verifyPasswordTextInputLayout) as TextInputLayout).error =
                StringResources.getString(R.string.passwords_dont_match_please_reenter)

            error = true
        }
        (findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).helperText =
            if ((findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).error == null) {
                StringResources.getString(R.string.password_must_include_characters)
            } else {
                null
            }


        return !error
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus, and does nothing when no
     * view is focused.
     */
    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = requireActivity().getCurrentFocus()
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The background color follows the enabled state: blue_light when enabled,
     * background_secondary when disabled.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        val submitButton = findCachedView(ViewIds.newAccountPasswordButton) as MaterialButton
        submitButton.isEnabled = enabled
        submitButton.setBackgroundColor(
            ColorHelper.getColor(
                if (enabled) R.color.blue_light else R.color.background_secondary
            )
        )
    }

    /**
     * Called from each onResume. Keyboard Done on the verify field and a button click both go
     * through submitPassword.
     */
    private fun attachListeners() {
        val passwordEditText =
            findCachedView(ViewIds.passwordEditText) as TextInputEditText

        passwordEditText.onFocusChangeListener = this
        passwordEditText.addTextChangedListener(this)

        val verifyPasswordEditText =
            findCachedView(ViewIds.verifyPasswordEditText) as TextInputEditText

        verifyPasswordEditText.onFocusChangeListener = this
        verifyPasswordEditText.addTextChangedListener(this)
        // Returns true only for Done, which consumes the action; other actions return false and
        // get default handling.
        verifyPasswordEditText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    submitPassword()
                    true
                }
                else -> false
            }
        }

        val newPasswordSubmitButton =
            findCachedView(ViewIds.newAccountPasswordButton) as MaterialButton

        newPasswordSubmitButton.setOnClickListener {
            submitPassword()
        }
    }

    /**
     * When validation fails, the errors it set stay visible and nothing is sent. The destination
     * check stops the submit when navigation has already moved away from this fragment.
     */
    private fun submitPassword() {
        if (validatePasswords()) {
            val currentDestination = findNavController().currentDestination?.id
            if (currentDestination != R.id.createAccountPasswordFragment) {
                return
            }

            hideKeyboard()

            password = (findCachedView(ViewIds.passwordEditText) as TextInputEditText).text.toString().trim()

            createAccount()
        }
    }

    private fun createAccount() {
        // The retry action calls createAccount again, so it rereads the current field text rather
        // than the stored password.
        val retryAction = DialogAction({
            createAccount()
        }, StringResources.getString(R.string.retry))
        (findCachedView(ViewIds.newAccountPasswordButton) as MaterialButton).isEnabled = false
        ConnectDialogs.showLoadingDialog()
        val passwordEditText = findCachedView(ViewIds.passwordEditText) as TextInputEditText
        // Trimmed before sending, although validatePasswords checked the untrimmed text: "  abc  "
        // is sent as "abc".
        val passwordString = passwordEditText.text.toString().trim()
        AuthManager.signUp(
            firstName,
            lastName,
            email,
            passwordString,
            {
                // The button, the loading dialog and navigation are handled on the UI thread. If
                // the fragment is no longer attached to an activity, nothing happens.
                activity?.runOnUiThread {
                    (findCachedView(ViewIds.newAccountPasswordButton) as? MaterialButton)?.isEnabled = true
                    ConnectDialogs.dismissLoadingDialog()
                    navigateToEmailVerification(passwordString)
                }
            },
            {
                // Both callbacks re-enable the button and dismiss the loading dialog on the UI
                // thread. The `as?` casts skip the button if its view can no longer be found. The
                // exception type check runs on the callback's own thread; only UI work is posted.
                activity?.runOnUiThread {
                    (findCachedView(ViewIds.newAccountPasswordButton) as? MaterialButton)?.isEnabled = true
                    ConnectDialogs.dismissLoadingDialog()
                }
                // An existing username still leads to email verification, but the password key is
                // left out of the arguments.
                if (it is UsernameExistsException) {
                    activity?.runOnUiThread {
                        // Navigate without a password for existing usernames
                        navigateToEmailVerificationWithoutPassword()
                    }
                }else{
                    // Any other failure is logged and reported to analytics, and a dialog offers
                    // retry along with a second action that does nothing.
                    Analytics.logEvent("account-exist-error", "failed")
                    Log.e(TAG, "Error Callback:", it)
                    activity?.runOnUiThread { ConnectDialogs.showUnknownErrorAccountCreationDialog(retryAction, DialogAction({ })) }
                }
            }
        )
    }

    /**
     * Enables submit when both fields pass the validator and are non-blank, without comparing
     * them. Two different strings that each pass enable the button, and the mismatch is reported
     * only by validatePasswords on submit or when the verify field loses focus.
     */
    private fun refreshButtonState() {
        val passwordEditText =
            findCachedView(ViewIds.passwordEditText) as TextInputEditText
        val verifyPasswordEditText =
            findCachedView(ViewIds.verifyPasswordEditText) as TextInputEditText

        val password = passwordEditText.text.toString()
        val verifyPassword = verifyPasswordEditText.text.toString()

        val validPassword = InputValidators.passwordValidator.isValid(password)
                && !password.isBlank()
        val validVerifyPassword = InputValidators.passwordValidator.isValid(verifyPassword)
                && !verifyPassword.isBlank()

        setSubmitEnabled(validPassword && validVerifyPassword)
    }

    /**
     * ASYNC mode delivers the event on a background thread, so the dialog work is posted to the
     * main looper. Only the EmailAlreadyExists reason is handled; other ErrorEvents are ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: ErrorEvent) {
        if(event.reason == Reason.EmailAlreadyExists) {
            Log.i(TAG, "event happened")
            Handler(Looper.getMainLooper()).post {
                handleEmailExists()
            }
        }
    }

    /**
     * Posts once more through UiDispatcher, so the dialog appears after a second hop from the
     * main-looper post in onEvent.
     */
    private fun handleEmailExists(){
        UiDispatcher.post {
            showEmailAlreadyExistsDialog()
        }
    }

    /**
     * The first action pops the back stack to createAccountEmailFragment and keeps that
     * destination, because inclusive is false. The second action opens sign-in.
     */
    private fun showEmailAlreadyExistsDialog() {
        Log.i("ErrorMessage", "The error is posted")
        ConnectDialogs.showEmailAlreadyExistsDialog(
            DialogAction({
                findNavController().popBackStack(R.id.createAccountEmailFragment, false)

            }),
            DialogAction(SignInNavigator))
    }

    /**
     * Builds a pending intent that deep-links to signInFragment in MainScreenNavHostActivity's
     * graph and sends it right away. The Bundle argument is not used.
     */
    private object SignInNavigator: (Bundle)->Unit{
        override fun invoke(it: Bundle) {
            NavDeepLinkBuilder(HomeLinkConnectApp.getInstance())
                .setGraph(R.navigation.main_screen_activity_nav_graph)
                .setDestination(R.id.signInFragment)
                .setComponentName(MainScreenNavHostActivity::class.java)
                .createPendingIntent()
                .send()
        }
    }

    /**
     * Navigates only while this fragment is the current destination, so a sign-up callback that
     * arrives after the user has left does nothing. The email and password are passed under the
     * keys the verification screen receives.
     */
    private fun navigateToEmailVerification(password: String) {
        val navController = findNavController()

        val currentDestination = navController.currentDestination?.id
        if (currentDestination == R.id.createAccountPasswordFragment) {
            val args = bundleOf(
                "EMAIL_VERIFICATION_EMAIL_KEY" to email,
                "PASSWORD_KEY" to password
            )
            navController.navigate(
                R.id.action_createAccountPasswordFragment_to_emailVerificationFragment2,
                args
            )
        }
    }

    /**
     * Same guard as navigateToEmailVerification, but only the email is passed.
     */
    private fun navigateToEmailVerificationWithoutPassword() {
        val navController = findNavController()

        val currentDestination = navController.currentDestination?.id
        if (currentDestination == R.id.createAccountPasswordFragment) {
            val args = bundleOf(
                "EMAIL_VERIFICATION_EMAIL_KEY" to email
            )
            navController.navigate(
                R.id.action_createAccountPasswordFragment_to_emailVerificationFragment2,
                args
            )
        }
    }

    /**
     * Shared by both fields, so typing in either one refreshes the button and clears the verify
     * error. The password error is cleared only when the first field has focus, so it stays while
     * the user types in the verify field.
     */
    override fun afterTextChanged(s: Editable?) {
        refreshButtonState()

        val passwordEditText =
            findCachedView(ViewIds.passwordEditText) as TextInputEditText

        if (passwordEditText.hasFocus()) {
            val layout = findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout
            if (!layout.error.isNullOrBlank()) {
                layout.error = null
            }
        }

        val verifyPasswordLayout = findCachedView(ViewIds.verifyPasswordTextInputLayout) as TextInputLayout
        verifyPasswordLayout.error = null
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // No-op
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_account_password, container, false)
    }

    /**
     * Cached views belong to the destroyed hierarchy, so the cache is emptied and a recreated view
     * is looked up fresh.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Fields are matched by identity and act only on focus loss. Leaving the first field validates
     * that field alone, while leaving the verify field also checks that the two match.
     */
    override fun onFocusChange(view: View, focus: Boolean) {
        val passwordEditText = findCachedView(ViewIds.passwordEditText) as TextInputEditText
        val verifyPasswordEditText = findCachedView(ViewIds.verifyPasswordEditText) as TextInputEditText

        when (view) {
            passwordEditText -> {
                if (!focus) {
                    refreshButtonState()
                    validatePassword()
                }
            }
            verifyPasswordEditText -> {
                if (!focus) {
                    refreshButtonState()
                    validatePasswords()
                }
            }
        }
    }

    /**
     * Removes both text watchers and the first field's focus listener, and unregisters from the
     * bus. Because onResume adds the watchers again, removing them here keeps each field from
     * receiving duplicate callbacks.
     */
    override fun onPause() {
        super.onPause()
        (findCachedView(ViewIds.passwordEditText) as TextInputEditText).onFocusChangeListener = null
        (findCachedView(ViewIds.passwordEditText) as TextInputEditText).removeTextChangedListener(this)
        (findCachedView(ViewIds.verifyPasswordEditText) as TextInputEditText).removeTextChangedListener(this)
        unregisterEventBus(eventBus)
    }

    /**
     * Clears errors, shows the rule as helper text, then sets the button state from whatever text
     * the fields already hold.
     */
    override fun onResume() {
        super.onResume()
        attachListeners()
        (findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).error = null
        (findCachedView(ViewIds.verifyPasswordTextInputLayout) as TextInputLayout).error = null
        (findCachedView(ViewIds.passwordTextInputLayout) as TextInputLayout).helperText =
            StringResources.getString(R.string.password_must_include_characters)
        refreshButtonState()
        registerEventBus(eventBus)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // No-op
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()

        // The AppBarConfiguration is built from the whole graph, and the toolbar's up button
        // follows it.
        appBarConfiguration = AppBarConfiguration(navController.graph)

        (findCachedView(ViewIds.createAccountPasswordToolbar) as MaterialToolbar).apply {
            setupWithNavController(navController, appBarConfiguration)
        }

        // A missing argument becomes an empty string, which signUp then receives unchanged.
        firstName = arguments?.getString("CREATE_ACCOUNT_FIRST_NAME_KEY")?: ""
        lastName = arguments?.getString("CREATE_ACCOUNT_LAST_NAME_KEY")?: ""
        email = arguments?.getString("CREATE_ACCOUNT_EMAIL_KEY")?: ""
    }

    companion object {
        private const val TAG = "CreateAccountPasswordFragment"
    }

    // Helper method to get and cache view references
    private fun findCachedView(id: Int): View? {
        // Views are cached by id on first lookup. A null result is not cached, so a later call
        // looks again. Callers cast with `as`, so a missing view throws instead of returning null;
        // only the late sign-up callbacks use `as?` and skip the button then.
        return viewCache[id] ?: view?.findViewById<View>(id)?.also {
            // Only non-null lookups are stored, so a view that was missing earlier can still be
            // found on a later call.
            viewCache[id] = it
        }
    }

    // Clear the cache when view is destroyed
    private fun clearViewCache() {
        // After this, lookups search the current view again until the cache fills back up.
        viewCache.clear()
    }
}
