/*
 * A screen for changing the signed-in user's password through Amplify Auth, with an old-password
 * field, a new-password field and a confirm field. Each edit reruns validateForm, which sets the
 * submit button's enabled state, and updatePasswordRequirements, which recolors three requirement
 * rows. Losing focus shows that field's error text, and gaining focus scrolls the field into view
 * after a short delay. Submitting, by button or by Enter on the confirm field, checks the new
 * passwords and disables the button before calling updatePassword. Both callbacks hop to the UI
 * thread to show a success or failure dialog.
 */
package com.dortefen.homelink.connect.view.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Amplify
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import com.dortefen.homelink.connect.R

import app.devices.ConnectDialogs
import validation.InputValidators
import resources.DeviceUtils
import resources.StringResources
import com.dortefen.homelink.connect.R.id as ViewIds

/**
 * The fragment itself is the TextWatcher and focus listener for every field, so afterTextChanged
 * cannot tell which field changed and onFocusChange must compare the view it gets against each
 * field looked up by id.
 */
class ChangePasswordFragment : Fragment(), TextWatcher, View.OnFocusChangeListener {
    private val logTag = "ChangePasswordFragment"
    /**
     * Set in onViewCreated; being lateinit, reading it earlier throws.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Runs on the UI thread, posted by onPasswordUpdateError. It first re-enables the button that
     * submitPasswordChange disabled before the request, so every failure leaves the form ready to
     * submit again.
     */
    private fun showAuthError(
        error: AuthException,
        retryAction: ConnectDialogs.DialogAction,
        discardChangesAction: ConnectDialogs.DialogAction
    ) {
        val changePasswordButton = requireView().findViewById<MaterialButton>(ViewIds.changePasswordButton)
        changePasswordButton.isEnabled = true
        // The dialog is chosen by the wrapped Cognito cause, not the AuthException itself. For
        // example, a wrong old password gives NotAuthorizedException and the incorrect-password
        // dialog, while a null or any other cause falls to the failure dialog.
        when (error.cause) {
            is NotAuthorizedException -> {
                ConnectDialogs.showRetryDialog(
                    title = StringResources.getString(R.string.change_password_error),
                    message = StringResources.getString(R.string.incorrect_password),
                    negativeButtonText = StringResources.getString(R.string.try_again),
                    retryAction = retryAction
                )
            }
            is LimitExceededException -> {
                ConnectDialogs.showRetryDialog(
                    title = StringResources.getString(R.string.too_many_tries),
                    message = StringResources.getString(R.string.too_many_tries_text),
                    negativeButtonText = StringResources.getString(R.string.ok),
                    retryAction = retryAction
                )
            }
            else -> {
                // Only this branch gets discardChangesAction, whose callback leaves the screen
                // with navigateUp.
                ConnectDialogs.showPasswordResetFailureDialog(discardChangesAction)
            }
        }
    }

    /**
     * The fields are trimmed before checking, so an old password of "   " becomes "" and keeps the
     * button disabled. The old password only needs to be non-blank, and the new and confirm fields
     * must each fully match passwordRegex. Whether the two new fields are equal is not checked
     * here; validateNewPasswords does that on submit.
     */
    private fun validateForm() {
        val oldPasswordEditText = requireView().findViewById<TextInputEditText>(ViewIds.oldPasswordEditText)
        val newPasswordEditText = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordEditText)
        val newConfirmPasswordEditText = requireView().findViewById<TextInputEditText>(ViewIds.verifyNewPasswordEditText)

        // A missing text turns into the string "null"
        val oldPasswordFilled = oldPasswordEditText.text.toString().trim().let { it != "null" && !it.isBlank() }
        val newPasswordFilled = newPasswordEditText.text.toString().trim().let { InputValidators.passwordRegex.matches(it) && !it.isBlank() }
        val confirmPasswordFilled = newConfirmPasswordEditText.text.toString().trim().let { InputValidators.passwordRegex.matches(it) && !it.isBlank() }

        val enableButton = oldPasswordFilled && newPasswordFilled && confirmPasswordFilled
        setSubmitEnabled(enableButton)
    }

    /**
     * Runs when the new-password field loses focus. It clears the confirm field's error as well,
     * then sets the requirement error only when the trimmed value fails a full passwordRegex
     * match.
     */
    private fun checkNewPasswordError() {
        val newPasswordEditText = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordEditText)
        val newPasswordValue = newPasswordEditText.text.toString().trim()
        val newPasswordLayout = requireView().findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout)

        // Clear errors
        newPasswordLayout.error = null
        requireView().findViewById<TextInputLayout>(ViewIds.verifyNewPasswordTextInputLayout).error = null

        if (!InputValidators.passwordRegex.matches(newPasswordValue)) {
            newPasswordLayout.error = StringResources.getString(R.string.password_requirement_error)
        }
    }

    /**
     * Returns true only when the new password fully matches passwordRegex and equals the confirm
     * text exactly. At most one error is shown: if the new password fails the regex, the two
     * fields are not compared, so a mismatch message appears only after the format passes.
     */
    private fun validateNewPasswords(): Boolean {
        // Unlike validateForm and submitPasswordChange, these reads are not trimmed, so
        // surrounding spaces count in both the regex and the equality check.
        val newPassword = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordEditText).text.toString()
        val confirmNewPassword = requireView().findViewById<TextInputEditText>(ViewIds.verifyNewPasswordEditText).text.toString()
        val newPasswordLayout = requireView().findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout)
        val confirmNewPasswordLayout = requireView().findViewById<TextInputLayout>(ViewIds.verifyNewPasswordTextInputLayout)

        newPasswordLayout.error = null
        confirmNewPasswordLayout.error = null

        var hasError = false

        if (!InputValidators.passwordRegex.matches(newPassword)) {
            newPasswordLayout.error = StringResources.getString(R.string.password_requirement_error)
            hasError = true
        } else if (newPassword != confirmNewPassword) {
            confirmNewPasswordLayout.error = StringResources.getString(R.string.passwords_dont_match_please_reenter)
            hasError = true
        }

        return !hasError
    }

    /**
     * Flags an old password that is blank after trimming. Nothing else about its content is
     * checked here.
     */
    private fun validateOldPassword() {
        val oldPasswordEditText = requireView().findViewById<TextInputEditText>(ViewIds.oldPasswordEditText)
        val oldPasswordValue = oldPasswordEditText.text.toString().trim()
        val oldPasswordLayout = requireView().findViewById<TextInputLayout>(ViewIds.oldPasswordTextInputLayout)

        oldPasswordLayout.error = null

        if (oldPasswordValue == "null" || oldPasswordValue.isBlank()) {
            oldPasswordLayout.error = StringResources.getString(R.string.at_least_one_character_must)
        }
    }

    /**
     * Paints three rows, each either a green check or a red cross, from the trimmed new password.
     * Each row is decided on its own, so any mix of passed and failed rows can show. Rows 2 and 3
     * use containsMatchIn, so each of their two regexes only needs to match somewhere in the text,
     * not the whole string.
     */
    private fun updatePasswordRequirements() {
        val newPasswordValue = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordEditText).text.toString().trim()

        if (newPasswordValue.isEmpty()) {
            // With no text, all rows return to the neutral color with the check icon, so an
            // untouched field shows no red.
            requireView().apply {
                findViewById<TextView>(ViewIds.passwordRequirement1).apply {
                    // The icon is set inside apply, and the same TextView is then passed to
                    // DeviceUtils.tintDrawableStart with the same color.
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_check, null), null, null, null)
                    setTextColor(resources.getColor(R.color.white_70_alpha))
                }.also { DeviceUtils.tintDrawableStart(it, R.color.white_70_alpha) }

                findViewById<TextView>(ViewIds.passwordRequirement2).apply {
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_check, null), null, null, null)
                    setTextColor(resources.getColor(R.color.white_70_alpha))
                }.also { DeviceUtils.tintDrawableStart(it, R.color.white_70_alpha) }

                findViewById<TextView>(ViewIds.passwordRequirement3).apply {
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_check, null), null, null, null)
                    setTextColor(resources.getColor(R.color.white_70_alpha))
                }.also { DeviceUtils.tintDrawableStart(it, R.color.white_70_alpha) }
            }
            // Without this return, an empty value would fall through and paint every row red.
            return
        }

        // First password requirement (for password length)
        if (newPasswordValue.length >= InputValidators.MIN_PASSWORD_LENGTH) {
            requireView().apply {
                findViewById<TextView>(ViewIds.passwordRequirement1).apply {
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_check, null), null, null, null)
                    setTextColor(resources.getColor(R.color.success_color))
                }.also { DeviceUtils.tintDrawableStart(it, R.color.success_color) }
            }
        } else {
            requireView().apply {
                findViewById<TextView>(ViewIds.passwordRequirement1).apply {
                    setTextColor(resources.getColor(R.color.text_error_red))
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_close, null), null, null, null)
                }.also { DeviceUtils.tintDrawableStart(it, R.color.text_error_red) }
            }
        }

        // Second password requirement
        if (InputValidators.passwordRequirement2FirstRegex.containsMatchIn(newPasswordValue) && InputValidators.passwordRequirement2SecondRegex.containsMatchIn(newPasswordValue)) {
            requireView().apply {
                findViewById<TextView>(ViewIds.passwordRequirement2).apply {
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_check, null), null, null, null)
                    setTextColor(resources.getColor(R.color.success_color))
                }.also { DeviceUtils.tintDrawableStart(it, R.color.success_color) }
            }
        } else {
            requireView().apply {
                findViewById<TextView>(ViewIds.passwordRequirement2).apply {
                    setTextColor(resources.getColor(R.color.text_error_red))
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_close, null), null, null, null)
                }.also { DeviceUtils.tintDrawableStart(it, R.color.text_error_red) }
            }
        }

        // Third password requirement
        if (InputValidators.passwordRequirement3FirstRegex.containsMatchIn(newPasswordValue) && InputValidators.passwordRequirement3SecondRegex.containsMatchIn(newPasswordValue)) {
            requireView().apply {
                findViewById<TextView>(ViewIds.passwordRequirement3).apply {
                    setTextColor(resources.getColor(R.color.success_color))
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_check, null), null, null, null)
                }.also { DeviceUtils.tintDrawableStart(it, R.color.success_color) }
            }
        } else {
            requireView().apply {
                findViewById<TextView>(ViewIds.passwordRequirement3).apply {
                    setTextColor(resources.getColor(R.color.text_error_red))
                    setCompoundDrawables(ResourcesCompat.getDrawable(resources, R.drawable.ic_round_close, null), null, null, null)
                }.also { DeviceUtils.tintDrawableStart(it, R.color.text_error_red) }
            }
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Listeners are registered before validateForm and updatePasswordRequirements run once, so the
     * button and rows start out matching the fields' current text.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()

        // App bar configuration built from the navigation graph
        appBarConfiguration = AppBarConfiguration(navController.graph)
        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.changePasswordToolbar)
        toolbar.setupWithNavController(navController, appBarConfiguration)

        setupListeners()

        validateForm()
        updatePasswordRequirements()
    }

    /**
     * The button's text color is set along with its enabled state: white when enabled, 38% white
     * when disabled.
     */
    private fun setSubmitEnabled(enable: Boolean) {
        val changePasswordButton = requireView().findViewById<MaterialButton>(ViewIds.changePasswordButton)
        changePasswordButton.isEnabled = enable
        changePasswordButton.setTextColor(
            if (enable) resources.getColor(R.color.white) else resources.getColor(R.color.white_38_alpha)
        )
    }

    /**
     * The scroll runs 100 ms later from the scroll view's queue, not inside the focus callback
     * that triggers it. It is skipped when the view is gone by then.
     */
    private fun scrollToView(scrollView: ScrollView, targetView: View) {
        scrollView.postDelayed({
            if (view != null) smoothScrollIntoView(targetView, this, scrollView)
        }, 100)
    }

    /**
     * The offset is measured against the fragment's scroll view looked up by id, while the scroll
     * runs on the scrollView parameter; every caller passes that same view. Only the vertical
     * position changes, since x is 0.
     */
    private fun smoothScrollIntoView(view: View, fragment: Fragment, scrollView: ScrollView) {
        val topOffset = DeviceUtils.getTopOffset(view, fragment.requireView().findViewById<ScrollView>(ViewIds.changePasswordScrollView))
        scrollView.smoothScrollTo(0, topOffset)
    }

    /**
     * The old-password field gets only the text watcher. The new and confirm fields get the text
     * watcher and the focus listener.
     */
    private fun setupListeners() {
        val oldPasswordInputText = requireView().findViewById<TextInputEditText>(ViewIds.oldPasswordEditText)
        oldPasswordInputText.addTextChangedListener(this)

        val newPasswordInputText = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordEditText)
        newPasswordInputText.onFocusChangeListener = this
        newPasswordInputText.addTextChangedListener(this)

        val newConfirmPasswordInputText = requireView().findViewById<TextInputEditText>(ViewIds.verifyNewPasswordEditText)
        newConfirmPasswordInputText.onFocusChangeListener = this
        newConfirmPasswordInputText.addTextChangedListener(this)
        // Enter is consumed only on ACTION_DOWN, which submits once per press; the matching
        // ACTION_UP returns false and passes through.
        newConfirmPasswordInputText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                submitPasswordChange()
                return@setOnKeyListener true
            }
            false
        }
        requireView().findViewById<MaterialButton>(ViewIds.changePasswordButton).setOnClickListener { submitPasswordChange() }
    }

    /**
     * Navigation waits until the user taps the dialog's primary action, so the screen stays until
     * the success is acknowledged.
     */
    private fun navigateUpAfterSuccess() {
        ConnectDialogs.showPasswordUpdatedDialog(
            primaryAction = ConnectDialogs.DialogAction({
                findNavController().navigateUp()
            })
        )
    }

    private fun submitPasswordChange() {
        // If validation fails, nothing is sent and the field errors set by validateNewPasswords
        // stay on screen.
        if (validateNewPasswords()) {
            val changePasswordButton = requireView().findViewById<MaterialButton>(ViewIds.changePasswordButton)
            // The disabled button blocks a second tap while the request is pending. showAuthError
            // re-enables it on failure; after success it stays disabled.
            changePasswordButton.isEnabled = false

            // The retry action's callback runs no code, so the form stays as filled for another
            // attempt.
            val retryAction = ConnectDialogs.DialogAction(
                callback = {},
                name = StringResources.getString(R.string.try_again)
            )

            val discardChangesAction = ConnectDialogs.DialogAction(
                callback = { findNavController().navigateUp() },
                name = StringResources.getString(R.string.discard_changes)
            )

            // The trimmed values are sent, matching what validateForm checked.
            val oldPassword = requireView().findViewById<TextInputEditText>(ViewIds.oldPasswordEditText).text.toString().trim()
            val newPassword = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordEditText).text.toString().trim()

            // Both callbacks post their UI work with runOnUiThread rather than assuming they
            // arrive on the main thread.
            Amplify.Auth.updatePassword(
                oldPassword,
                newPassword,
                { onPasswordUpdated() },
                { error -> onPasswordUpdateError(retryAction, discardChangesAction, error) }
            )
        }
    }

    /**
     * If the fragment has no activity when the callback arrives, the dialog is skipped and only
     * the log line runs.
     */
    private fun onPasswordUpdated() {
        // Like the error path, the dialog is posted to the UI thread.
        activity?.runOnUiThread { navigateUpAfterSuccess() }
        Log.i(logTag, "Updated Password Successful")
    }

    private fun onPasswordUpdateError(
        retryAction: ConnectDialogs.DialogAction,
        discardChangesAction: ConnectDialogs.DialogAction,
        error: AuthException
    ) {
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // the error arrives.
        requireActivity().runOnUiThread {
            showAuthError(error, retryAction, discardChangesAction)
        }
        Log.e(logTag, "Password update failed", error)
    }

    /**
     * Both no-op overrides only satisfy TextWatcher; all work happens in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * The same work runs whichever field changed, because the Editable is ignored and the whole
     * form is re-evaluated.
     */
    override fun afterTextChanged(s: Editable?) {
        validateForm()
        updatePasswordRequirements()

        // Clear the verify-password error while the user types
        requireView().findViewById<TextInputLayout>(ViewIds.verifyNewPasswordTextInputLayout).error = null
    }

    /**
     * Focus loss reruns validateForm and then that field's own error check. Focus gain on the new
     * or confirm field schedules scrollToView.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v) {
            // The branches compare view references, so v must be the exact field instance looked
            // up here.
            requireView().findViewById<TextInputEditText>(ViewIds.oldPasswordEditText) -> {
                if (!hasFocus) {
                    validateForm()
                    validateOldPassword()
                }
            }
            requireView().findViewById<TextInputEditText>(ViewIds.newPasswordEditText) -> {
                if (!hasFocus) {
                    validateForm()
                    checkNewPasswordError()
                } else {
                    val scrollView = requireView().findViewById<ScrollView>(ViewIds.changePasswordScrollView)
                    val target = requireView().findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout)
                    scrollToView(scrollView, target)
                    // Clears the requirement error shown on focus loss, so the field is free of
                    // errors while the user edits it.
                    requireView().findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout).error = null
                }
            }
            requireView().findViewById<TextInputEditText>(ViewIds.verifyNewPasswordEditText) -> {
                if (!hasFocus) {
                    validateForm()
                    // The Boolean result is ignored here; the call is made only for the field
                    // errors it sets.
                    validateNewPasswords()
                } else {
                    val scrollView = requireView().findViewById<ScrollView>(ViewIds.changePasswordScrollView)
                    val target = requireView().findViewById<TextInputLayout>(ViewIds.verifyNewPasswordTextInputLayout)
                    scrollToView(scrollView, target)
                }
            }
        }
    }
}
