/*
 * Lets the user type a new email address twice, checks it, and submits it through
 * AuthManager.updateEmail. On success it navigates to the verification screen and passes the
 * address in a bundle. The fragment is itself the text watcher and focus listener for both fields;
 * these are attached in onResume and detached in onPause. Validation runs at three levels:
 * validateInputs only enables or disables the button, showEmailError flags the first field's
 * format, and validateEmailInputs sets both field errors and gates submission. Request callbacks
 * are posted through the activity and are skipped when the fragment is no longer attached.
 */
package com.dortefen.homelink.connect.view.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.devices.AuthManager
import app.devices.ConnectDialogs
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.ColorHelper
import resources.StringResources
import viewmodel.AccountViewModel

class ChangeEmailFragment : Fragment(), TextWatcher, View.OnFocusChangeListener
{
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var accountViewModel : AccountViewModel
    private val logTag = "ChangeEmailFragment"

    // Runs on every resume. The set* listener methods replace earlier listeners, so repeated calls
    // do not stack them.
    private fun setupListeners()
    {
        requireView().findViewById<TextInputEditText>(ViewIds.verifyEmailEditText).apply {
            // Pressing Done on the verify field submits, just as the button does. Other actions
            // return false, so the default IME handling still runs.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    submitChange()
                    return@setOnEditorActionListener true
                }

                false
            }
        }

        requireView().findViewById<MaterialButton>(ViewIds.changeEmailButton).apply {
            setOnClickListener { submitChange() }
        }
    }

    // Nothing happens unless full validation passes. The button stays disabled while the request
    // is pending; failure re-enables it, and success leaves it disabled because the screen
    // navigates away.
    private fun submitChange()
    {
        if (validateEmailInputs())
        {
            updateChangeButton(false)

            ConnectDialogs.showLoadingDialog()

            val email = requireView().findViewById<TextInputEditText>(ViewIds.emailEditText).text.toString().trim()
            AuthManager.updateEmail(
                email,
                {
                    activity?.runOnUiThread {
                        ConnectDialogs.dismissLoadingDialog()
                        val navController = findNavController()

                        // If the user has left this screen while the request was pending, the
                        // action id isn't valid from the new destination, and navigate would
                        // throw. This check skips navigation in that case.
                        if (navController.currentDestination?.id == R.id.changeEmailFragment)
                        {
                            navController.navigate(
                                R.id.action_changeEmailFragment_to_changeEmailVerificationFragment,
                                bundleOf("EMAIL_VERIFICATION_EMAIL_KEY" to email)
                            )
                        }
                    }
                },
                {
                    // The exception passed to the failure callback is logged, and the user sees
                    // only a generic error snackbar.
                    activity?.runOnUiThread {
                        updateChangeButton(true)
                        ConnectDialogs.dismissLoadingDialog()
                        ConnectDialogs.showErrorSnackbar(view, StringResources.getString(R.string.error_occurred))
                        Log.e(logTag, "Error occurred: ${it.message}", it)
                    }
                }
            )
        }
    }

    private fun validateInputs()
    {
        val email = requireView().findViewById<TextInputEditText>(ViewIds.emailEditText).text.toString()
        val verifyEmail = requireView().findViewById<TextInputEditText>(ViewIds.verifyEmailEditText).text.toString()
        updateChangeButton(
            Patterns.EMAIL_ADDRESS.matcher(email).matches() &&
                Patterns.EMAIL_ADDRESS.matcher(verifyEmail).matches()
        )
    }

    // When the first field is invalid, the verify field's error is cleared, so only one error
    // shows at a time.
    private fun showEmailError()
    {
        val email = requireView().findViewById<TextInputEditText>(ViewIds.emailEditText).text.toString()
        val emailInputLayout = requireView().findViewById<TextInputLayout>(ViewIds.emailTextInputLayout)

        emailInputLayout.error = null

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            emailInputLayout.error = StringResources.getString(R.string.not_a_valid_email_address)
            requireView().findViewById<TextInputLayout>(ViewIds.verifyEmailTextInputLayout).error = null
        }
    }

    private fun validateEmailInputs(): Boolean
    {
        val email = requireView().findViewById<TextInputEditText>(ViewIds.emailEditText).text.toString()
        val verifyEmail = requireView().findViewById<TextInputEditText>(ViewIds.verifyEmailEditText).text.toString()

        val emailInputLayout = requireView().findViewById<TextInputLayout>(ViewIds.emailTextInputLayout).apply {
            error = null
        }
        val verifyEmailInputLayout = requireView().findViewById<TextInputLayout>(ViewIds.verifyEmailTextInputLayout).apply {
            error = null
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            emailInputLayout.error = StringResources.getString(R.string.not_a_valid_email_address)
            return false
        }
        else if (email != verifyEmail)
        {
            verifyEmailInputLayout.error = StringResources.getString(R.string.email_addresses_do_not_match)
            return false
        }

        return true
    }

    private fun updateChangeButton(enabled: Boolean)
    {
        // A late request callback can arrive after this screen's view is gone; there is no button then.
        val changeButton = view?.findViewById<MaterialButton>(ViewIds.changeEmailButton) ?: return
        changeButton.isEnabled = enabled
        changeButton.setBackgroundColor(
            ColorHelper.getColor(
                if (enabled) R.color.blue_light
                else R.color.background_secondary
            )
        )
    }

    // Any edit in either field re-evaluates the button and clears a stale mismatch error on the
    // verify field.
    override fun afterTextChanged(s: Editable?)
    {
        validateInputs()
        requireView().findViewById<TextInputLayout>(ViewIds.verifyEmailTextInputLayout).error = null
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
    {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {

        return inflater.inflate(R.layout.fragment_change_email, container, false)
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    // Leaving the first field updates the button and shows its format error, and entering it
    // clears that error. Leaving the verify field runs full validation only to display errors; its
    // result is ignored.
    override fun onFocusChange(view: View, hasFocus: Boolean)
    {
        if (view == requireView().findViewById<TextInputEditText>(ViewIds.emailEditText))
        {
            if (!hasFocus)
            {
                validateInputs()
                showEmailError()
            }
            else
            {
                requireView().findViewById<TextInputLayout>(ViewIds.emailTextInputLayout).error = null
            }
        }
        else if (view == requireView().findViewById<TextInputEditText>(ViewIds.verifyEmailEditText))
        {
            if (!hasFocus)
            {
                validateInputs()
                validateEmailInputs()
            }
        }
    }

    // This pairs with onResume. addTextChangedListener appends to a list, so without removal each
    // resume would add a duplicate watcher.
    override fun onPause()
    {
        super.onPause()

        requireView().findViewById<TextInputEditText>(ViewIds.emailEditText).apply {
            onFocusChangeListener = null
            removeTextChangedListener(this@ChangeEmailFragment)
        }

        requireView().findViewById<TextInputEditText>(ViewIds.verifyEmailEditText).apply {
            onFocusChangeListener = null
            removeTextChangedListener(this@ChangeEmailFragment)
        }
    }

    override fun onResume()
    {
        super.onResume()

        requireView().findViewById<TextInputEditText>(ViewIds.emailEditText).apply {
            onFocusChangeListener = this@ChangeEmailFragment
        }

        requireView().findViewById<TextInputEditText>(ViewIds.verifyEmailEditText).apply {
            onFocusChangeListener = this@ChangeEmailFragment
        }

        requireView().findViewById<TextInputEditText>(ViewIds.emailEditText).addTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(ViewIds.verifyEmailEditText).addTextChangedListener(this)

        setupListeners()
        // Sets the initial button state; with both fields empty, it starts disabled in the
        // secondary background color.
        validateInputs()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
    {}

    // The view model comes from AccountFragment's store, so an AccountFragment must have been
    // constructed before this runs, or getInstance throws.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()

        // Uses the same up-navigation setup as the account screen: start destination as top level,
        // no drawer, and an unhandled up action reported as not handled.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        requireView().findViewById<MaterialToolbar>(ViewIds.changeEmailToolbar)
            .setupWithNavController(navController, appBarConfiguration)

        // Shares the view model scoped to the account screen
        accountViewModel = ViewModelProvider(
            AccountFragment.getInstance().viewModelStore,
            defaultViewModelProviderFactory
        )[AccountViewModel::class.java]
    }
}
