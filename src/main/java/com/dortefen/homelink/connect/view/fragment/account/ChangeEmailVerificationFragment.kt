package com.dortefen.homelink.connect.view.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.devices.AuthManager
import app.devices.ConnectDialogs
import com.amplifyframework.auth.AuthException
import com.dortefen.homelink.connect.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import resources.ColorHelper
import resources.DeviceUtils
import resources.StringResources
import com.dortefen.homelink.connect.R.id as ViewIds

class ChangeEmailVerificationFragment() : Fragment(), TextWatcher,
    View.OnFocusChangeListener {

    companion object
    private val logTag = "ChangeEmailVerificationFragment"

    private lateinit var email: String

    /**
     * Validates the code entered in the TextInputLayout. If the code is valid <code>true</code> is returned.
     * If a code is not entered, or the code not six characters long, an error message is set and <code>false</code> is returned.
     *
     * @return true if the code is valid. Otherwise, return false.
     */
    private fun validateCode(): Boolean {
        // An absent Editable turns into the text "null" through toString(), so that string is
        // treated like an empty entry.
        val code: String = (findCachedView(ViewIds.changeEmailVerificationCode) as TextInputEditText).text.toString().trim()
        val verificationCodeInputLayout: TextInputLayout = findCachedView(ViewIds.changeEmailVerificationCodeInputLayout) as TextInputLayout
        verificationCodeInputLayout.error = null

        if (code == "null" || code.isBlank()) {
            verificationCodeInputLayout.error = StringResources.getString(R.string.at_least_one_character_must)
            return false
        }

        // The length is checked after trimming, so surrounding spaces never count toward the six
        // characters.
        if (code.length != 6) {
            verificationCodeInputLayout.error = StringResources.getString(R.string.verification_code_must_be)
            return false
        }
        return true
    }

    /**
     * Enable or disable all buttons on the fragment.
     *
     * @param enabled Whether the buttons should be enabled or disabled.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        (findCachedView(ViewIds.resendButton) as MaterialButton).setEnabled(enabled)
        (findCachedView(ViewIds.verifyChangeEmailButton) as MaterialButton).setEnabled(enabled)
    }

    private fun navigateBack() {
        val navController : NavController = findNavController()
        // The way back depends on which graph hosts this fragment; for any other graph, nothing
        // happens.
        when (navController.graph.id) {
            R.id.main_screen_activity_nav_graph -> {
                // Without a ChangeEmailFragment destination there is no account screen to return
                // to, so the main screen is opened instead.
                if(!DeviceUtils.hasDestination(navController, "ChangeEmailFragment")) {
                    navController.navigate(R.id.mainScreenFragment)
                } else {
                    // inclusive is false, so accountFragment stays on top of the stack.
                    navController.popBackStack(R.id.accountFragment, false)
                }
            }
            R.id.launch_landing_nav_graph -> navigateToMainScreen()
            R.id.account_nav_graph -> { navController.popBackStack(R.id.accountFragment, false) }
            R.id.inmirror_setup_nav_graph -> navController.navigate(R.id.inMirrorSetupFragment)
        }
    }

    /**
     * Requests the user service send a new code to the user and shows a message on success
     */
    private fun resendCode() {
        // Both outcomes re-enable the buttons that onResendClick disabled, on the UI thread.
        AuthManager.resendEmailConfirmationCode({
            activity?.runOnUiThread {
                setButtonsEnabled(true)
                // Dismissing the sent dialog keeps this screen, where the new code is entered.
                val action =  ConnectDialogs.DialogAction({ /* No Op*/ })
                ConnectDialogs.showEmailSentDialog(action)
            }
            Log.i(logTag, "Code resent")
        }, {
            activity?.runOnUiThread { setButtonsEnabled(true) }
            Log.e(logTag, "Code not resent: ", it)
        })
    }

    private fun navigateToMainScreen() {
        val navController: NavController = findNavController()
        // The graph is replaced before navigating, so mainScreenFragment must exist in the new
        // graph.
        navController.setGraph(R.navigation.main_screen_activity_nav_graph)
        navController.navigate(R.id.mainScreenFragment)
    }

    private fun setUpListeners() {
        (findCachedView(ViewIds.changeEmailVerificationCode) as TextInputEditText).onFocusChangeListener = this
        (findCachedView(ViewIds.changeEmailVerificationCode) as TextInputEditText).addTextChangedListener(this)
        (findCachedView(ViewIds.verifyChangeEmailButton) as MaterialButton).setOnClickListener { view -> onVerifyClick(view) }
        (findCachedView(ViewIds.resendButton) as MaterialButton).setOnClickListener { view -> onResendClick(view) }
        (findCachedView(ViewIds.abortChangeEmailTextView) as TextView).setOnClickListener { view -> onAbortClick(view) }
        (findCachedView(ViewIds.emailVerificationEmailTextView) as TextView).text = email
    }

    private fun onVerifyClick(view: View) {
        setButtonsEnabled(false)
        submitChange()
    }

    private fun onResendClick(view: View) {
        setButtonsEnabled(false)
        resendCode()
    }

    private fun onAbortClick(view: View) {
        // Aborting signs the user out before leaving for the main screen.
        AuthManager.signOut()
        navigateToMainScreen()
    }

    /**
     * Sets whether the Verify Button is enabled or disabled.
     *
     * @param enable Whether to enable the Verify button.
     */
    private fun updateVerifyButton(enable: Boolean) {
        (findCachedView(ViewIds.verifyChangeEmailButton) as MaterialButton).setEnabled(enable)
        (findCachedView(ViewIds.verifyChangeEmailButton) as MaterialButton).setBackgroundColor(if (enable) ColorHelper.getColor(R.color.blue_light) else ColorHelper.getColor(R.color.background_secondary))
    }

    /**
     * Confirms the change of the email by checking the code against the user service.
     */
    private fun submitChange() {
        if (validateCode()) {
            updateVerifyButton(false)
            ConnectDialogs.showLoadingDialog()

            val code: String = (findCachedView(ViewIds.changeEmailVerificationCode) as TextInputEditText).text.toString().trim()
            // Built before the call so both the success dialog and the generic failure dialog
            // leave the screen the same way.
            val action = ConnectDialogs.DialogAction({ navigateBack() })
            AuthManager.confirmEmail(code, {
                ConnectDialogs.dismissLoadingDialog()
                ConnectDialogs.showChangeEmailSuccessDialog(action)
                Log.i(logTag, "Email Change Successful")
            }, { exception ->
                Log.e(logTag, "Email Change Failed", exception)
                // Failure UI is posted to the UI thread; if the fragment has no activity, no error
                // dialog is shown.
                activity?.runOnUiThread { showChangeError(exception, action) }
            })
        }
    }

    /**
     * Display an error to the user upon failure
     */
    private fun showChangeError(exception: AuthException, exitAction: ConnectDialogs.DialogAction) {
        ConnectDialogs.dismissLoadingDialog()
        setButtonsEnabled(true)
        // An expired code offers a resend, a wrong code keeps the user here to retype, and any
        // other failure exits through exitAction.
        if (exception is AuthException.CodeExpiredException) {
            val cancelAction = ConnectDialogs.DialogAction({ /* No Op*/ }, StringResources.getString(R.string.cancel))
            val resendAction = ConnectDialogs.DialogAction({ resendCode() }, StringResources.getString(R.string.resend_verification))
            ConnectDialogs.showGenericDialog(
                    StringResources.getString(R.string.email_verification_error_title),
                    StringResources.getString(R.string.verification_code_timeout),
                    StringResources.getString(R.string.resend_verification),
                    StringResources.getString(R.string.cancel),
                resendAction,
                cancelAction
            )
        } else if (exception is AuthException.CodeMismatchException) {
            val action = ConnectDialogs.DialogAction({ /* No Op*/ }, StringResources.getString(R.string.try_again))
            ConnectDialogs.showGenericDialog(StringResources.getString(R.string.email_verification_error_title), StringResources.getString(R.string.email_verification_code_error), StringResources.getString(R.string.try_again), primaryAction = action)
        } else {
            ConnectDialogs.showChangeEmailFailureDialog(exitAction)
        }
    }

    /**
     * Refreshes the state of the Verify Code button.
     *
     * If a code is not entered, or the code not six characters long the Verify button is disabled.
     * Otherwise, the button is enabled.
     */
    private fun refreshVerifyButton() {
        val code: String = (findCachedView(ViewIds.changeEmailVerificationCode) as TextInputEditText).text.toString().trim()

        // Same rules as validateCode, but sets no error message, so the button can follow each
        // keystroke without flagging the field mid-typing.
        val isValidCode = code != "null" && code.isNotBlank() && code.length == 6

        updateVerifyButton(isValidCode)
    }

    /**
     * Method from TextWatcher to check if the text is changed before it is received. Not used in this case.
     */
    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
        /* No Op*/
    }

    /**
     * Method from TextWatcher to check if the text is changed, after it is received.
     */
    override fun afterTextChanged(editable: Editable?) {
        refreshVerifyButton()
    }

    /**
     * Method from TextWatcher to check if the text is changed while text is being received. Not used in this case.
     */
    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        /* No Op*/
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.dortefen.homelink.connect.R.layout.fragment_change_email_verification, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy; clearing makes the next lookup search
        // the new view instead of returning stale ones.
        clearViewCache()
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (view == (findCachedView(ViewIds.changeEmailVerificationCode) as TextInputEditText)) {
            // Leaving the field shows the validation error; focusing it again clears that error
            // while the user edits.
            if (!hasFocus) {
                refreshVerifyButton()
                validateCode()
            } else {
                (findCachedView(ViewIds.changeEmailVerificationCodeInputLayout) as TextInputLayout).error = null
            }
        }
    }

    /**
     * Listeners are removed here and added again in onResume, so a pause and resume never
     * registers this watcher twice.
     */
    override fun onPause() {
        super.onPause()
        (findCachedView(ViewIds.changeEmailVerificationCode) as TextInputEditText).onFocusChangeListener = null
        (findCachedView(ViewIds.changeEmailVerificationCode) as TextInputEditText).removeTextChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        setUpListeners()
        (findCachedView(ViewIds.changeEmailVerificationCodeInputLayout) as TextInputLayout).error = null

        (findCachedView(ViewIds.swipeContainer) as SwipeRefreshLayout).apply {
            // Pull-to-refresh is turned off on this screen.
            isEnabled = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no email argument, an empty string is shown.
        email = arguments?.getString("EMAIL_VERIFICATION_EMAIL_KEY") ?: ""
    }

    private val viewCache = mutableMapOf<Int, View?>()

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Caches views to improve performance
     */
    fun findCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) {
            view?.findViewById<View>(viewId)
        }
    }
}
