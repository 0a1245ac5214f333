/*
 * Lets a user finish a password reset: they enter the six-character code sent to an email address
 * passed in the fragment arguments, type and confirm a new password, and submit it through Amplify
 * Auth. They can also request a new code or go back to sign-in. The fragment is itself the
 * TextWatcher and focus listener for all three inputs. Each edit re-evaluates whether the reset
 * button is enabled and recolours three requirement rows, and leaving a field shows that field's
 * inline errors. Companion functions take the fragment explicitly and run on the UI thread after
 * Amplify callbacks. Views are fetched through a per-view cache that onDestroyView empties.
 */
package com.dortefen.homelink.connect.view.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.devices.ConnectDialogs
import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import validation.InputValidators
import com.dortefen.homelink.connect.R.id.abortResetPasswordTextView
import com.dortefen.homelink.connect.R.id.emailVerificationEmailTextView
import com.dortefen.homelink.connect.R.id.newPasswordResetEditText
import com.dortefen.homelink.connect.R.id.newPasswordResetInputLayout
import com.dortefen.homelink.connect.R.id.passwordRequirement1
import com.dortefen.homelink.connect.R.id.passwordRequirement2
import com.dortefen.homelink.connect.R.id.passwordRequirement3
import com.dortefen.homelink.connect.R.id.passwordResetVerificationCode
import com.dortefen.homelink.connect.R.id.passwordResetVerificationCodeInputLayout
import com.dortefen.homelink.connect.R.id.resendButton
import com.dortefen.homelink.connect.R.id.resetPasswordButton
import com.dortefen.homelink.connect.R.id.resetPasswordVerificationLayout
import com.dortefen.homelink.connect.R.id.verifyNewPasswordEditText
import com.dortefen.homelink.connect.R.id.verifyNewPasswordInputLayout
import resources.ColorHelper
import resources.DeviceUtils
import resources.StringResources

/**
 * Handles the whole reset-verification screen. It is registered as the text and focus listener for
 * its three input fields, so the override callbacks at the end must tell the fields apart by the
 * view they receive.
 */
class ResetPasswordVerificationFragment : Fragment(), TextWatcher, View.OnFocusChangeListener {
    /**
     * Simple class name, used as the log tag for the success and failure entries written by the
     * companion callbacks.
     */
    private val logTag = this::class.java.simpleName


    // region Lifecycle ==========
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reset_password_verification, container, false)
    }
    /**
     * Order matters here: email must be assigned before setupListeners writes it into the email
     * text view, and the two update calls then make the requirement rows and reset button match
     * the fields' initial contents.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument leaves email empty rather than uninitialised, which later makes
        // resendVerificationCode return without sending anything.
        arguments?.getString("EMAIL_VERIFICATION_EMAIL_KEY")?.let {
            email=it
        }?:let {
            email=""
        }

        setupListeners()
        updatePasswordRequirements() // Also update for first navigation
        updateResetButtonState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy; without clearing, a recreated view would
        // keep receiving writes aimed at the old, detached instances.
        viewCache.clear()
    }

// endregion Lifecycle ==========


    // region Properties ==========
    private lateinit var email: String

    // Views looked up by id, cached until the view is destroyed
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()
    // endregion Properties ==========

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> viewById(id: Int): T {
        // Cache hit returns immediately; on a miss the current view is searched and only a
        // non-null result is stored, so a lookup made before the view exists is retried on the
        // next call. The cast is unchecked, so the type argument must match the view's real class.
        var found = viewCache[id]
        if (found == null) {
            found = view?.findViewById<View>(id)
            if (found != null) {
                viewCache[id] = found
            }
        }
        return found as T
    }

    /**
     * The same fragment instance is attached to all three inputs, and onFocusChange tells them
     * apart by comparing views. Only the confirm field gets an Enter-key handler, so Enter submits
     * only from the last field.
     */
    private fun setupListeners() {
        viewById<TextInputEditText>(passwordResetVerificationCode).apply {
            onFocusChangeListener = this@ResetPasswordVerificationFragment
            addTextChangedListener(this@ResetPasswordVerificationFragment)
        }
        viewById<TextInputEditText>(newPasswordResetEditText).apply {
            onFocusChangeListener = this@ResetPasswordVerificationFragment
            addTextChangedListener(this@ResetPasswordVerificationFragment)
        }
        viewById<TextInputEditText>(verifyNewPasswordEditText).apply {
            onFocusChangeListener = this@ResetPasswordVerificationFragment
            addTextChangedListener(this@ResetPasswordVerificationFragment)
            setOnKeyListener { v, keyCode, event -> handleEnterKey(this@ResetPasswordVerificationFragment, v, keyCode, event) }
        }

        viewById<MaterialButton>(resetPasswordButton).apply {
            setOnClickListener { onResetButtonClick(this@ResetPasswordVerificationFragment, it) }
        }
        viewById<MaterialButton>(resendButton).apply {
            setOnClickListener { onResendButtonClick(this@ResetPasswordVerificationFragment, it) }
        }

        viewById<TextView>(abortResetPasswordTextView).apply {
            setOnClickListener { onAbortButtonClick(this@ResetPasswordVerificationFragment, it) }
        }
        viewById<TextView>(emailVerificationEmailTextView).apply {
            text = email
        }
    }
    companion object{
        /**
         * Acts only on the key-down of Enter, so the matching key-up cannot submit a second time;
         * every other event returns false and is left to default handling.
         */
        private fun handleEnterKey(fragment: ResetPasswordVerificationFragment, v: View,keyCode: Int, event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Submit the password reset when Enter is pressed
                fragment.submitPasswordReset()
                // Consume event
                return true
            }
            return false
        }

        /**
         * These companion wrappers receive the fragment explicitly; the click lambdas in
         * setupListeners capture it and pass it in.
         */
        private fun onResetButtonClick(fragment: ResetPasswordVerificationFragment, it: View?) {
            fragment.submitPasswordReset()
        }

        private fun onResendButtonClick(fragment: ResetPasswordVerificationFragment,it: View?) {
            fragment.resendVerificationCode()
        }

        private fun onAbortButtonClick(
            fragment: ResetPasswordVerificationFragment,
            it: View?
        ) {
            fragment.navigateToSignIn()
        }


        /**
         * Runs on the UI thread after a resend succeeded. It re-enables both buttons, then shows
         * the dialog whose message is formatted with the current email. The okAction passed from
         * resendVerificationCode is empty, so confirming the dialog does nothing more.
         */
        private fun showVerificationSentOnUi(
            fragment: ResetPasswordVerificationFragment,
            okAction: ConnectDialogs.DialogAction
        ) {
            fragment.setButtonsEnabled(true)
            // Show success
            ConnectDialogs.showResendEmailDialog( okAction,
                StringResources.getFormattedString(
                R.string.weve_sent_a_verification_email,
                fragment.email))
        }

        /**
         * Resend failure path: buttons come back, and a snackbar anchored to the screen's root
         * layout shows the exception text, or the unknown-issue string when the message is null.
         */
        private fun showSendErrorOnUi(
            fragment: ResetPasswordVerificationFragment,
            exception: AuthException
        ) {
            fragment.setButtonsEnabled(true)
            val rootView = fragment.viewById<ConstraintLayout>(resetPasswordVerificationLayout)
            val message = exception.message ?: fragment.getString(R.string.unknown_issue)
            ConnectDialogs.showErrorSnackbar(  rootView, message)
        }

        /**
         * Target of the exitAction built in submitPasswordReset, so either result dialog can
         * return the user to sign-in.
         */
        private fun navigateToSignInFromCallback(fragment: ResetPasswordVerificationFragment) {
            fragment.navigateToSignIn()
        }
        /**
         * Buttons are left disabled on success, so the request cannot be resubmitted; leaving goes
         * through exitAction.
         */
        private fun onResetPasswordSuccess(exitAction: ConnectDialogs.DialogAction,fragment: ResetPasswordVerificationFragment) {
            // Show an alert box
            ConnectDialogs.showPasswordResetSuccessDialog(exitAction)
            Log.i(fragment.logTag, "Password Reset Successful")
        }


        /**
         * Unlike success, failure re-enables both buttons so the user can retry, while the dialog
         * still carries the exit-to-sign-in action. The AuthException is logged with its stack
         * trace.
         */
        private fun onResetPasswordFailure(
            fragment: ResetPasswordVerificationFragment,
            exitAction: ConnectDialogs.DialogAction,
            error: AuthException
        ) {
            fragment.setButtonsEnabled(true)
            ConnectDialogs.showPasswordResetFailureDialog(exitAction)
            Log.e(fragment.logTag, "Password Reset Failed", error)
        }
    }
    /**
     * Validation runs first and shows inline errors; only when it passes are both buttons disabled
     * for the duration of the request, which blocks a second submit or resend while Amplify is
     * working.
     */
    private fun submitPasswordReset() {
        if (validatePasswordFields()) {
            setButtonsEnabled(false)

            // Code and password are trimmed before sending, so for example " 123456 " is sent as
            // "123456".
            val code = viewById<TextInputEditText>(passwordResetVerificationCode).text.toString().trim()
            val newPassword = viewById<TextInputEditText>(newPasswordResetEditText).text.toString().trim()

            // One action instance serves both outcome dialogs; it captures this fragment and pops
            // back to sign-in when invoked.
            val exitAction = ConnectDialogs.DialogAction { navigateToSignInFromCallback(this) }

            // Amplify reports the result on its own callback; each one posts to the UI thread
            // through activity, and if the fragment is no longer attached the activity is null and
            // the UI update is dropped.
            Amplify.Auth.confirmResetPassword(
                newPassword,
                code,
                { activity?.runOnUiThread { onResetPasswordSuccess(exitAction,this) } },
                { activity?.runOnUiThread { onResetPasswordFailure(this,exitAction, it) } }
            )
        }
    }

    /**
     * Silent check run on every edit: it sets no error text and only enables or disables the reset
     * button. Example: code "12345" is 5 characters after trimming, so the button stays disabled;
     * "123456" passes the code part.
     */
    private fun updateResetButtonState() {
        val code = viewById<TextInputEditText>(passwordResetVerificationCode).text.toString().trim()
        val newPassword = viewById<TextInputEditText>(newPasswordResetEditText).text.toString().trim()
        val confirmPassword = viewById<TextInputEditText>(verifyNewPasswordEditText).text.toString().trim()
        // All fields must be valid and the passwords must match
        val codeValid = code != "null" && !code.isBlank() && code.length == 6
        // Both password fields must pass charRules and be non-blank, and they are compared after
        // trimming, so "abc" and "abc " count as matching here.
        val newPasswordValid = InputValidators.charRules().matches(newPassword) && !newPassword.isBlank()
        val confirmPasswordValid = InputValidators.charRules().matches(confirmPassword) && !confirmPassword.isBlank()
        val passwordsMatch = newPassword == confirmPassword

        setResetButtonEnabled(codeValid && newPasswordValid && confirmPasswordValid && passwordsMatch)
    }

    /**
     * Runs when the new-password field loses focus. It clears both password errors, sets the rules
     * error if charRules fails, and otherwise shows the same text as helper text, so error and
     * helper are never shown together.
     */
    private fun validateNewPasswordField() {
        val newPassword = viewById<TextInputEditText>(newPasswordResetEditText).text.toString().trim()

        // Remove old errors
        viewById<TextInputLayout>(newPasswordResetInputLayout).error = null
        viewById<TextInputLayout>(verifyNewPasswordInputLayout).error = null


        if (!InputValidators.charRules().matches(newPassword)) {
            viewById<TextInputLayout>(newPasswordResetInputLayout).error = StringResources.getString(R.string.password_must_include_characters)
        }
        // Show the requirements as helper text only while there is no error
        viewById<TextInputLayout>(newPasswordResetInputLayout).helperText =
            if (viewById<TextInputLayout>(newPasswordResetInputLayout).error==null)
                StringResources.getString(R.string.password_must_include_characters)
            else null
    }
    /**
     * Full check used before submitting and when the confirm field loses focus. It returns true
     * only when no error was set.
     */
    private fun validatePasswordFields(): Boolean {
        val newPassword = viewById<TextInputEditText>(newPasswordResetEditText).text.toString()
        val confirmPassword = viewById<TextInputEditText>(verifyNewPasswordEditText).text.toString()

        // Remove old errors
        viewById<TextInputLayout>(newPasswordResetInputLayout).error = null
        viewById<TextInputLayout>(verifyNewPasswordInputLayout).error = null

        var error = false
        // The code is always checked, so its error appears even when the password fields also
        // fail.
        if (!(validateCodeField())) {
            error = true
        }
        // The mismatch check sits in the else branch, so at most one password error shows at a
        // time. Example: a new password that fails charRules plus a different confirm value shows
        // only the rules error on the new-password field.
        if (!InputValidators.charRules().matches(newPassword)) {
            viewById<TextInputLayout>(newPasswordResetInputLayout).error = StringResources.getString(R.string.password_must_include_characters)
            error = true
        }
        else
            if (newPassword != confirmPassword) {
                viewById<TextInputLayout>(verifyNewPasswordInputLayout).error = StringResources.getString(R.string.passwords_dont_match_please_reenter)
                error = true
            }

        return !error
    }

    /**
     * Returns true only for a trimmed code of exactly 6 characters, and writes the matching error
     * into the code layout otherwise.
     */
    private fun validateCodeField(): Boolean {
        val code = viewById<TextInputEditText>(passwordResetVerificationCode).text.toString().trim()
        // Remove any old errors
        viewById<TextInputLayout>(passwordResetVerificationCodeInputLayout).error = null


        // Validate verification code
        if (code == "null" || code.isBlank()) {
            // Blank or literal "null" text gets this message; the length check below is reached
            // only for non-blank input.
            viewById<TextInputLayout>(passwordResetVerificationCodeInputLayout).error = StringResources.getString(R.string.at_least_one_character_must)
            return false
        }
        // Example: "12345" trims to length 5, so the length message is shown and false is
        // returned.
        if (code.length != 6) {
            viewById<TextInputLayout>(passwordResetVerificationCodeInputLayout).error = StringResources.getString(R.string.verification_code_must_be)
            return false
        }
        return true
    }

// endregion Validate =================================================


    // region Password Requirements =================================================
    private fun updatePasswordRequirements() {
        // Drives the three requirement rows beneath the new password. Each row shows either a
        // green check or a red error icon and text, decided independently of the others.
        val password = viewById<TextInputEditText>(newPasswordResetEditText).text.toString().trim()
        // The check follows trimming, so spaces-only input counts as empty and puts all three rows
        // back to the neutral grey check instead of red.
        if (password.isEmpty()) {
            // Reset to gray and show check icon
            viewById<TextView>(passwordRequirement1).apply {
                ResourcesCompat.getDrawable(resources, R.drawable.check_circle_24, null)
                    .let { iconDrawable ->
                        // Tint whiteish, but use transparency
                            setCompoundDrawables(iconDrawable, null, null, null)
                        setTextColor(resources.getColor(R.color.white_70_alpha))
                        DeviceUtils.tintDrawableStart(this, R.color.white_70_alpha)
                    }
            }
            viewById<TextView>(passwordRequirement2).apply {
                ResourcesCompat.getDrawable(resources, R.drawable.check_circle_24, null)
                    .let { iconDrawable ->
                        // Tint whiteish, but use transparency
                        setCompoundDrawables(iconDrawable, null, null, null)
                        setTextColor(resources.getColor(R.color.white_70_alpha))
                        DeviceUtils.tintDrawableStart(this, R.color.white_70_alpha)
                    }
            }
            viewById<TextView>(passwordRequirement3).apply {
                ResourcesCompat.getDrawable(resources, R.drawable.check_circle_24, null)
                    .let { iconDrawable ->
                        // Tint whiteish, but use transparency
                        setCompoundDrawables(iconDrawable, null, null, null)
                        setTextColor(resources.getColor(R.color.white_70_alpha))
                        DeviceUtils.tintDrawableStart(this, R.color.white_70_alpha)
                    }
            }
            return
        }

        // Requirement 1: min length
        if (password.length >= InputValidators.MIN_PASSWORD_LENGTH) {
            // The comparison is >=, so a password exactly MIN_PASSWORD_LENGTH long already turns
            // this row green.
            viewById<TextView>(passwordRequirement1).apply {
                ResourcesCompat.getDrawable(resources, R.drawable.check_circle_24, null)
                    .let { iconDrawable ->
                        // Tint green
                        setCompoundDrawables(iconDrawable, null, null, null)
                        setTextColor(resources.getColor(R.color.success_color))
                        DeviceUtils.tintDrawableStart(this, R.color.success_color)
                    }
            }
        } else {
            viewById<TextView>(passwordRequirement1).apply {
                setTextColor(resources.getColor(R.color.text_error_red))           // Pick a "red" text color
                setCompoundDrawables(
                    ResourcesCompat.getDrawable(resources, R.drawable.error_24, null),
                    null, null, null
                )
                DeviceUtils.tintDrawableStart(this, R.color.text_error_red)
            }
        }

        // Requirement 2: both rules must pass
        if (InputValidators.uppercaseRule().isValid(password) && InputValidators.lowerCaseValidator().isValid(password)) {
            // This row is green only when the password has both an upper-case and a lower-case
            // letter.
            viewById<TextView>(passwordRequirement2).apply {
                // Both done, green check
                ResourcesCompat.getDrawable(resources, R.drawable.check_circle_24, null)
                    .let { iconDrawable ->
                        setCompoundDrawables(iconDrawable, null, null, null)
                        setTextColor(resources.getColor(R.color.success_color))
                        DeviceUtils.tintDrawableStart(this, R.color.success_color)
                    }
            }
        } else {
            viewById<TextView>(passwordRequirement2).apply {
                setTextColor(resources.getColor(R.color.text_error_red))
                setCompoundDrawables(
                    ResourcesCompat.getDrawable(resources, R.drawable.error_24, null),
                    null, null, null
                )
                DeviceUtils.tintDrawableStart(this, R.color.text_error_red)
            }
        }

        // Requirement 3: digit, special
        if (InputValidators.digitRule().isValid(password) && InputValidators.specialRule().isValid(password)) {
            // Both rules must pass for green; a password with a digit but no special character
            // still shows this row red.
            viewById<TextView>(passwordRequirement3).apply {
                // Both done, green check
                setTextColor(resources.getColor(R.color.success_color))
                ResourcesCompat.getDrawable(resources, R.drawable.check_circle_24, null)
                    .let { iconDrawable ->
                        setCompoundDrawables(iconDrawable, null, null, null)
                        DeviceUtils.tintDrawableStart(this, R.color.success_color)
                    }
            }
        } else {
            viewById<TextView>(passwordRequirement3).apply {
                setTextColor(resources.getColor(R.color.text_error_red))
                setCompoundDrawables(
                    ResourcesCompat.getDrawable(resources, R.drawable.error_24, null),
                    null, null, null
                )
                DeviceUtils.tintDrawableStart(this, R.color.text_error_red)
            }
        }

    }
// endregion Password Requirements =================================================


    // region Navigation =================================================
    private fun navigateToSignIn() {

        // Pops back to the sign-in destination, keeping it on the stack (inclusive false) and
        // removing this screen and any others above it. If sign-in is not on the back stack, the
        // call pops nothing.
        findNavController().popBackStack(R.id.signInFragment, false)
    }
    // endregion Navigation =================================================
    // region Amplify Calls =================================================
    private fun resendVerificationCode() {
        // An empty action: dismissing the "sent" dialog leaves the user on this screen.
        val okAction = ConnectDialogs.DialogAction { }
        // With no email (the argument was missing) nothing is sent, and the buttons are not
        // disabled.
        if (email.isEmpty()) {
            return
        }

        // Disabled until one of the callbacks below runs; both re-enable the buttons through the
        // companion functions.
        setButtonsEnabled(false)

        // A new reset code is requested for the same address, as on the screen before.
        Amplify.Auth.resetPassword(
            email,
            {
                // Posted to the UI thread because the companion function updates views and
                // dialogs; a detached fragment has no activity, so the update is skipped.
                activity?.runOnUiThread {
                    showVerificationSentOnUi(this,okAction)
                }
            },
            { exception ->
                activity?.runOnUiThread {
                    showSendErrorOnUi(this,exception)
                }
            }
        )
    }


// endregion Amplify Calls =================================================


    // region Ui Resources =================================================
    private fun setButtonsEnabled(enabled: Boolean) {
        // Changes both buttons together, around Amplify requests and when one finishes.
        setResendButtonEnabled(enabled)
        setResetButtonEnabled(enabled)
    }


    /**
     * Besides isEnabled, a disabled button is dimmed to half alpha with semi-transparent text;
     * enabling restores full alpha and white text.
     */
    private fun setResendButtonEnabled(enabled: Boolean) {
        viewById<MaterialButton>(resendButton).isEnabled = enabled
        if (enabled) {
            viewById<MaterialButton>(resendButton).apply {
                alpha = 1.0f
                setTextColor(ColorHelper.getColor(R.color.white))
            }
        } else {
            viewById<MaterialButton>(resendButton).apply {
                alpha = 0.5f
                setTextColor(ColorHelper.getColor(R.color.white_60_alpha))
            }
        }
    }

    /**
     * Same styling as the resend button. This is also called by updateResetButtonState on every
     * edit, so the reset button follows the field contents as the user types.
     */
    private fun setResetButtonEnabled(enabled: Boolean) {
        viewById<MaterialButton>(resetPasswordButton).isEnabled = enabled
        if (enabled) {
            viewById<MaterialButton>(resetPasswordButton).apply {
                alpha = 1.0f
                setTextColor(ColorHelper.getColor(R.color.white))
            }
        } else {
            viewById<MaterialButton>(resetPasswordButton).apply {
                alpha = 0.5f
                setTextColor(ColorHelper.getColor(R.color.white_60_alpha))
            }
        }
    }


// endregion Ui Resources =================================================


    // region Field Change Callbacks =================================================

    override fun beforeTextChanged( s: CharSequence?, start: Int, count: Int, after: Int ) {
    }
    /**
     * Both pre-change callbacks are empty because they are part of the TextWatcher interface; all
     * the work happens in afterTextChanged.
     */
    override fun onTextChanged( s: CharSequence?, start: Int, before: Int, count: Int ) {
    }
    /**
     * Fires for edits in any of the three fields, since one watcher serves them all. It recomputes
     * button state, clears the mismatch error and recolours the requirement rows.
     */
    override fun afterTextChanged(s: Editable?) {
        //Called anytime a field is changed. Update the reset button state
        updateResetButtonState()
        // A stale "passwords don't match" message disappears as soon as anything is edited; it
        // returns only when the confirm field loses focus or a submit fails validation.
        viewById<TextInputLayout>(verifyNewPasswordInputLayout).error = null

        updatePasswordRequirements()
    }
    /**
     * The when branches compare the incoming view with the cached instances, which works because
     * the cache returns the same objects. Losing focus recomputes the button and shows that
     * field's errors, and gaining focus clears them.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (view) {
            viewById<TextInputEditText>(passwordResetVerificationCode) -> {
                if (!hasFocus) {
                    // Focus lost
                    updateResetButtonState()
                    validateCodeField()
                } else {
                    // Focus gained
                    viewById<TextInputLayout>(passwordResetVerificationCodeInputLayout).error = null
                }
            }

            // Gaining focus here also restores the requirements helper text that an earlier rules
            // error had hidden.
            viewById<TextInputEditText>(newPasswordResetEditText) -> {
                if (!hasFocus) {
                    // Focus lost
                    updateResetButtonState()
                    validateNewPasswordField()
                } else {
                    // Focus gained
                    viewById<TextInputLayout>(newPasswordResetInputLayout).error = null
                    viewById<TextInputLayout>(newPasswordResetInputLayout).helperText =
                        StringResources.getString(R.string.password_must_include_characters)
                }
            }

            // Gaining focus on the confirm field changes nothing. Losing it runs the full
            // validatePasswordFields, which rechecks the code as well and can show the code error
            // at this point.
            viewById<TextInputEditText>(verifyNewPasswordEditText) -> {
                if (!hasFocus) {
                    // Focus lost
                    updateResetButtonState()
                    validatePasswordFields()
                }
            }
        }
    }
// endregion Field Change Callbacks =================================================

}
