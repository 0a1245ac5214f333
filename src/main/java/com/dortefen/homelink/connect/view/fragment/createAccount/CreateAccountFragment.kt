/*
 * Drives a sign-up form: it checks the first and last name, the email and its confirmation, and
 * the password and its confirmation, then registers the account through AuthManager. The fragment
 * is the text watcher and focus listener for all six fields. Every edit recomputes the save button
 * and the three password requirement rows. Leaving a field shows its error or check icon, and
 * entering it clears the error. Saving disables the button, shows a loading dialog and waits for
 * asynchronous callbacks. Those callbacks hop back to the UI thread to re-enable the button and
 * then either move on to email verification or show a dialog.
 */
package com.dortefen.homelink.connect.view.fragment.createAccount

import analytics.Analytics
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.devices.AuthManager
import app.devices.ConnectDialogs
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.create_account.*
import resources.DeviceUtils
import resources.StringResources
import validation.InputValidators

/**
 * One instance serves as TextWatcher and OnFocusChangeListener for every field, so the callbacks
 * cannot tell fields apart by listener. onFocusChange tells them apart by comparing the view
 * against each synthetic field reference.
 */
class CreateAccountFragment : Fragment(), TextWatcher, View.OnFocusChangeListener {
    /**
     * Built in onViewCreated from whichever graph the NavController holds at that moment. Being
     * lateinit, reading it before onViewCreated throws.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    private fun clearLastNameError() {
        lastNameTextInputLayout.error = null
    }

    companion object {
        /**
         * Makes sure the main screen graph is active before going to sign in, since signInFragment
         * is addressed by an id from that graph.
         */
        private fun navigateToSignIn(fragment: Fragment, view: View) {
            val navController = fragment.findNavController()
            val graph = navController.graph
            if (graph.id != R.id.main_screen_activity_nav_graph) {
                // Replacing the graph resets the back stack to that graph's start destination, so
                // the pop and navigate below work against the new graph.
                navController.setGraph(R.navigation.main_screen_activity_nav_graph)
            }
            // Pops the current top entry before pushing sign in, so sign in replaces it rather
            // than stacking on top of it.
            navController.popBackStack()
            navController.navigate(R.id.signInFragment)
        }

        private fun onSaveClicked(fragment: CreateAccountFragment, view: View) {
            fragment.signUp()
        }

        /**
         * The offset comes from DeviceUtils measured against the fragment's own scroll view. Only
         * the vertical position changes; x stays 0.
         */
        private fun scrollToViewCentered(view: View, fragment: CreateAccountFragment, scrollView: ScrollView) {
            val topOffset = DeviceUtils.instance.getTopOffset(view, fragment.createAccountScrollView)
            scrollView.smoothScrollTo(0, topOffset)
        }

        /**
         * Internal so the retry dialog action built in signUp can start the whole sign-up again
         * with the same field contents.
         */
        internal fun retrySignUp(fragment: CreateAccountFragment) {
            fragment.signUp()
        }
    }

    private fun clearNewPasswordError() {
        newPasswordTextInputLayout.error = null
    }

    private fun clearVerifyEmailError() {
        verifyEmailTextInputLayout.error = null
    }

    private fun clearVerifyNewPasswordError() {
        verifyNewPasswordTextInputLayout.error = null
    }

    private fun scrollToView(scrollView: ScrollView, view: View) {
        // Runs the scroll 100 ms later on the scroll view's message queue rather than inside the
        // focus callback.
        scrollView.postDelayed({ scrollToViewCentered(view, this, scrollView) }, 100)
    }

    private fun setSaveButtonState(enabled: Boolean) {
        saveButton.isEnabled = enabled
        // An enabled button uses full white text and a disabled one uses the 38% alpha white.
        val colorRes = if (enabled) R.color.white else R.color.white_38_alpha
        saveButton.setTextColor(resources.getColor(colorRes))
    }

    private fun validateEmailFields() {
        val enteredEmail = emailEditText.text.toString()
        val verifyEmail = verifyEmailEditText.text.toString()
        emailTextInputLayout.error = null
        verifyEmailTextInputLayout.error = null
        if (!Patterns.EMAIL_ADDRESS.matcher(enteredEmail).matches()) {
            emailTextInputLayout.error = StringResources.instance.getString(R.string.not_a_valid_email_address)
        } else if (enteredEmail != verifyEmail) {
            verifyEmailTextInputLayout.error = StringResources.instance.getString(R.string.email_addresses_do_not_match)
        }
    }

    /**
     * Fires for any of the six watched fields. The save button and all three requirement rows are
     * recomputed from scratch, whichever field changed.
     */
    override fun afterTextChanged(s: Editable?) {
        updateSaveButton()
        updatePasswordRequirements()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {  }

    /**
     * The Analytics flag makes start-signup fire only the first time while that flag stays set,
     * even if the view is recreated. The synthetic view references used elsewhere are valid only
     * after this layout is inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Log the sign-up start only once
        if (!Analytics.instance.hasStartedSignUp()) {
            Analytics.instance.logEvent(eventName = "start-signup")
            Analytics.instance.setSignUpStarted(true)
        }
        return inflater.inflate(R.layout.create_account, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * On blur, the field's check icon and error are refreshed. On focus, its error is cleared so
     * the user is not shown a stale message while typing. The four email and password branches
     * also refresh the save button on blur.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (view) {
            firstNameEditText -> {
                if (!hasFocus) {
                    setFirstNameIconState(isFirstNameValid())
                    // The icon is set before validation here, while the email branches validate
                    // first and set the icon after. Both steps read the field independently, so
                    // the order does not change the result.
                    validateFirstName()
                } else {
                    clearFirstNameError()
                }
            }
            lastNameEditText -> {
                if (!hasFocus) {
                    setLastNameIconState(isLastNameValid())
                    validateLastName()
                } else {
                    clearLastNameError()
                }
            }
            newPasswordEditText -> {
                if (!hasFocus) {
                    updateSaveButton()
                    setNewPasswordIconState(isNewPasswordValid())
                    validateNewPassword()
                } else {
                    clearNewPasswordError()
                    // The new password branch scrolls to its TextInputLayout, whereas the
                    // confirmation branch below scrolls to the EditText itself.
                    scrollToView(createAccountScrollView, newPasswordTextInputLayout)
                }
            }
            verifyNewPasswordEditText -> {
                if (!hasFocus) {
                    updateSaveButton()
                    setVerifyNewPasswordIconState(isVerifyNewPasswordValid())
                    validateVerifyNewPassword()
                } else {
                    clearVerifyNewPasswordError()
                    scrollToView(createAccountScrollView, verifyNewPasswordEditText)
                }
            }
            emailEditText -> {
                if (!hasFocus) {
                    updateSaveButton()
                    // Uses the combined check, which can also put a mismatch error on the
                    // confirmation field while the user leaves the first email field.
                    validateEmailFields()
                    setEmailIconState(isEmailValid())
                } else {
                    clearEmailError()
                }
            }
            verifyEmailEditText ->{
                if (!hasFocus) {
                    updateSaveButton()
                    // Checks only that the two emails match, not the format; isVerifyEmailValid
                    // below also requires a valid format before showing the check icon.
                    validateVerifyEmail()
                    setVerifyEmailIconState(isVerifyEmailValid())
                } else {
                    clearVerifyEmailError()
                }

            }
        }
    }

    private fun setEmailIconState(valid: Boolean) {
        val layout = emailTextInputLayout
        setEndIconVisibility(layout, valid)
    }

    /**
     * Trims first and reports at most one error: enter_name for blank input, otherwise
     * invalid_name if the name validator rejects the text. Input of only spaces therefore gets
     * enter_name.
     */
    private fun validateFirstName() {
        val layout = firstNameTextInputLayout
        layout.error = null
        val name = firstNameEditText.text.toString().trim()
        when {
            name.isEmpty() -> layout.error = StringResources.instance.getString(R.string.enter_name)
            !InputValidators.instance.nameValidator().isValid(name) -> {
                layout.error = StringResources.instance.getString(R.string.invalid_name)
            }
        }
    }

    private fun setFirstNameIconState(valid: Boolean) {
        val layout = firstNameTextInputLayout
        setEndIconVisibility(layout, valid)
    }

    private fun validateLastName() {
        val layout = lastNameTextInputLayout
        layout.error = null
        val name = lastNameEditText.text.toString().trim()
        when {
            name.isEmpty() -> layout.error = StringResources.instance.getString(R.string.enter_name)
            !InputValidators.instance.nameValidator().isValid(name) -> {
                layout.error = StringResources.instance.getString(R.string.invalid_name)
            }
        }
    }

    private fun setLastNameIconState(valid: Boolean) {
        val layout = lastNameTextInputLayout
        setEndIconVisibility(layout, valid)
    }

    /**
     * Validates the raw, untrimmed text. The requirement rows, by contrast, evaluate the trimmed
     * text.
     */
    private fun validateNewPassword() {
        val layout = newPasswordTextInputLayout
        layout.error = null
        val password = newPasswordEditText.text.toString()
        if (!InputValidators.instance.passwordValidator().isValid(password)) {
            layout.error = StringResources.instance.getString(R.string.password_requirement_error)
        }
    }

    private fun setNewPasswordIconState(valid: Boolean) {
        val layout = newPasswordTextInputLayout
        setEndIconVisibility(layout, valid)
    }

    private fun setLayoutEndIcon(layout: TextInputLayout, iconResId: Int) {
        layout.setEndIconDrawable(iconResId)
    }

    /**
     * Only ever sets the check drawable. When valid is false nothing is changed, so a check icon
     * set on an earlier blur stays in place after the field becomes invalid.
     */
    private fun setEndIconVisibility(layout: TextInputLayout, valid: Boolean) {
        if (valid) setLayoutEndIcon(layout, R.drawable.check_vector)
    }

    private fun validateVerifyEmail() {
        val email = emailEditText.text.toString().trim()
        val verifyEmail = verifyEmailEditText.text.toString().trim()
        val layout = verifyEmailTextInputLayout
        layout.error = null
        if (email != verifyEmail) {
            layout.error = StringResources.instance.getString(R.string.email_addresses_do_not_match)
        }
    }

    private fun setVerifyEmailIconState(valid: Boolean) {
        val layout = verifyEmailTextInputLayout
        setEndIconVisibility(layout, valid)
    }

    /**
     * The mismatch is checked first, and the requirement error appears only once the two passwords
     * are equal. For example, Abc1! against Abd1! yields passwords_dont_match even if both fail
     * the requirements.
     */
    private fun validateVerifyNewPassword() {
        val layout = verifyNewPasswordTextInputLayout
        layout.error = null
        val password = newPasswordEditText.text.toString()
        val verifyPassword = verifyNewPasswordEditText.text.toString()
        when {
            password != verifyPassword -> {
                layout.error = StringResources.instance.getString(R.string.passwords_dont_match)
            }
            !InputValidators.instance.passwordValidator().isValid(verifyPassword) -> {
                layout.error = StringResources.instance.getString(R.string.password_requirement_error)
            }
        }
    }

    private fun setVerifyNewPasswordIconState(valid: Boolean) {
        val layout = verifyNewPasswordTextInputLayout
        setEndIconVisibility(layout, valid)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * The toolbar gets its up button behaviour from the current graph. Listeners are attached
     * before the two refresh calls, which set the initial disabled button and neutral requirement
     * rows for empty fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration(navController.graph)
        createAccountToolbar.setupWithNavController(navController, appBarConfiguration)

        setUpListeners()
        updatePasswordRequirements()
        updateSaveButton()
    }

    /**
     * Both name fields, both email fields and both password fields get the fragment as text
     * watcher and focus listener.
     */
    private fun setUpListeners() {
        signInButton.setOnClickListener { navigateToSignIn(this, it) }
        firstNameEditText.addTextChangedListener(this)
        lastNameEditText.addTextChangedListener(this)
        firstNameEditText.onFocusChangeListener = this
        lastNameEditText.onFocusChangeListener = this
        emailEditText.onFocusChangeListener = this
        emailEditText.addTextChangedListener(this)
        verifyEmailEditText.onFocusChangeListener = this
        verifyEmailEditText.addTextChangedListener(this)
        newPasswordEditText.onFocusChangeListener = this
        newPasswordEditText.addTextChangedListener(this)
        verifyNewPasswordEditText.onFocusChangeListener = this
        verifyNewPasswordEditText.addTextChangedListener(this)
        saveButton.setOnClickListener { onSaveClicked(this, it) }
    }

    /**
     * These predicates only read the fields and never touch errors or icons. They back both
     * updateSaveButton and the icon states on blur.
     */
    private fun isEmailValid(): Boolean {
        val email = emailEditText.text.toString().trim()
        return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun isFirstNameValid(): Boolean {
        val name = firstNameEditText.text.toString().trim()
        return name.isNotEmpty() && InputValidators.instance.nameValidator().isValid(name)
    }

    private fun isLastNameValid(): Boolean {
        val name = lastNameEditText.text.toString().trim()
        return name.isNotEmpty() && InputValidators.instance.nameValidator().isValid(name)
    }

    private fun isNewPasswordValid(): Boolean {
        val password = newPasswordEditText.text.toString()
        return password.isNotEmpty() && InputValidators.instance.passwordValidator().isValid(password)
    }

    private fun isVerifyEmailValid(): Boolean {
        val email = emailEditText.text.toString().trim()
        val verifyEmail = verifyEmailEditText.text.toString().trim()
        // The confirmation counts as valid only if it is non-empty, well formed and equal to the
        // trimmed first email.
        return verifyEmail.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(verifyEmail).matches() && email == verifyEmail
    }

    private fun isVerifyNewPasswordValid(): Boolean {
        val password = newPasswordEditText.text.toString()
        val verifyPassword = verifyNewPasswordEditText.text.toString()
        return verifyPassword.isNotEmpty() &&
                InputValidators.instance.passwordValidator().isValid(verifyPassword) &&
                password == verifyPassword
    }

    /**
     * Fields are read and trimmed at click time. The retry action re-enters this method, so a
     * retry resends whatever the fields then hold. Cancel does nothing beyond closing the dialog.
     */
    private fun signUp() {
        // Hide keyboard before making API call
        DeviceUtils.instance.hideKeyboard(activity)

        val retryAction = ConnectDialogs.DialogAction({ retrySignUp(this) }, StringResources.instance.getString(R.string.retry))
        val cancelAction = ConnectDialogs.DialogAction({}, StringResources.instance.getString(R.string.cancel))
        // Disabled before the asynchronous call so a second tap cannot start a parallel sign-up.
        // Both callbacks set it back to enabled.
        saveButton.isEnabled = false
        val firstName = firstNameEditText.text.toString().trim()
        val lastName = lastNameEditText.text.toString().trim()
        val email = emailEditText.text.toString().trim()

        ConnectDialogs.instance.showLoadingDialog()

        // The trimmed password is what is sent to AuthManager and also what is handed to the
        // verification screen.
        val password = newPasswordEditText.text.toString().trim()
        // The callbacks are wrapped in runOnUiThread, which implies they may arrive on another
        // thread. If the fragment has no activity by then, activity is null and none of the UI
        // updates run.
        AuthManager.instance.signUp(
            firstName, lastName, email, password,
            successCallback = {
                activity?.runOnUiThread {
                    saveButton.isEnabled = true
                    ConnectDialogs.instance.dismissLoadingDialog()
                    val navController = findNavController()
                    // The verification destination receives the email and password under these
                    // literal keys; the receiving screen must read the same strings.
                    val args = bundleOf("EMAIL_VERIFICATION_EMAIL_KEY" to email,
                        "PASSWORD_KEY" to password)
                    navController.navigate(R.id.action_createAccountFragment_to_emailVerificationFragment2, args)
                }
            },
            errorCallback = { exception ->
                activity?.runOnUiThread {
                    saveButton.isEnabled = true
                    ConnectDialogs.instance.dismissLoadingDialog()
                }

                when (exception) {
                    is UsernameExistsException -> {
                        // An existing username offers two actions. The first does nothing; the
                        // second fires a deep link PendingIntent that opens signInFragment in
                        // MainScreenNavHostActivity within the main screen graph, rather than
                        // navigating with this fragment's controller.
                        activity?.runOnUiThread {
                            ConnectDialogs.instance.showEmailAlreadyExistsDialog(
                                ConnectDialogs.DialogAction({
                                    // Do nothing
                                }),
                                ConnectDialogs.DialogAction({
                                    // Navigate to Sign In
                                    NavDeepLinkBuilder(HomeLinkConnectApp.instance)
                                    .setGraph(R.navigation.main_screen_activity_nav_graph)
                                    .setDestination(R.id.signInFragment)
                                    .setComponentName(MainScreenNavHostActivity::class.java)
                                    .createPendingIntent().send()
                                })
                            )
                        }
                    }
                    else -> {
                        // Any other failure is recorded in analytics with a failed status and
                        // logged, and the user then gets retry and cancel actions.
                        Analytics.instance.logEventWithStatus("account-exist-error", "failed")
                        Log.e("CreateAccountPasswordFragment", "Error Callback:", exception)
                        activity?.runOnUiThread {
                            ConnectDialogs.instance.showUnknownErrorAccountCreationDialog(
                                retryAction,
                                cancelAction
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Enables or disables the save button for creating account.
     *
     * Unless all of the fields are completed correctly the save button remains
     * disabled.*/
    private fun updateSaveButton() {
        // The && chain stops at the first failing check, so the button is enabled only when all
        // six predicates hold.
        val saveButtonState = isFirstNameValid() &&
                isLastNameValid() &&
                isEmailValid() &&
                isNewPasswordValid() &&
                isVerifyNewPasswordValid() &&
                isVerifyEmailValid()

        setSaveButtonState(saveButtonState)
    }

    /**
     * Sets each of three rows to an icon plus text colour: length at least MIN_PASSWORD_LENGTH,
     * both upper and lower case, and both a digit and a special character. A password one
     * character shorter than MIN_PASSWORD_LENGTH turns row one red with the error icon,
     * independently of the other two rows.
     */
    private fun updatePasswordRequirements() {
        val password = newPasswordEditText.text.toString().trim()
        // With no input, all three rows fall back to a neutral check icon in 70% alpha white
        // instead of showing red errors.
        if (password.isEmpty()) {
            passwordRequirement1.apply {
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.check_vector, null), null, null, null)
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.white_70_alpha))
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement1, R.color.white_70_alpha)
            passwordRequirement2.apply {
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.check_vector, null), null, null, null)
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.white_70_alpha))
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement2, R.color.white_70_alpha)
            passwordRequirement3.apply {
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.check_vector, null), null, null, null)
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.white_70_alpha))
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement3, R.color.white_70_alpha)
            // Returns early so the validator checks below never run on an empty password.
            return
        }
        // Length
        if (password.length >= InputValidators.MIN_PASSWORD_LENGTH) {
            passwordRequirement1.apply {
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.check_vector, null), null, null, null)
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.success_color))
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement1, R.color.success_color)
        } else {
            passwordRequirement1.apply {
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.text_error_red))
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.error_filled, null), null, null, null)
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement1, R.color.text_error_red)
        }

        val validators = InputValidators.instance
        // Both validators must match somewhere in the password for row two to pass; either one
        // missing turns the row red.
        if (validators.upperCaseValidator().hasMatch(password) && validators.lowerCaseValidator().hasMatch(password)) {
            passwordRequirement2.apply {
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.check_vector, null), null, null, null)
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.success_color))
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement2, R.color.success_color)
        } else {
            passwordRequirement2.apply {
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.text_error_red))
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.error_filled, null), null, null, null)
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement2, R.color.text_error_red)
        }

        // Row three likewise needs both a digit match and a special character match at the same
        // time.
        if (validators.digitValidator().hasMatch(password) && validators.specialCharValidator().hasMatch(password)) {
            passwordRequirement3.apply {
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.success_color))
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.check_vector, null), null, null, null)
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement3, R.color.success_color)
        } else {
            passwordRequirement3.apply {
                setTextColor(this@CreateAccountFragment.resources.getColor(R.color.text_error_red))
                setCompoundDrawables(ResourcesCompat.getDrawable(this@CreateAccountFragment.resources, R.drawable.error_filled, null), null, null, null)
            }
            DeviceUtils.instance.tintDrawableStart(passwordRequirement3, R.color.text_error_red)
        }
    }

    private fun clearEmailError() {
        emailTextInputLayout.error = null
    }

    private fun clearFirstNameError() {
        firstNameTextInputLayout.error = null
    }
}
