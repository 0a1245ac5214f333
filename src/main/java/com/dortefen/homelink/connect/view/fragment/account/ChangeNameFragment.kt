/*
 * Lets the user edit their first and last name and save them through AuthManager, comparing
 * against the user details held in the AccountViewModel that AccountFragment owns. The fragment is
 * its own TextWatcher for both fields; on each edit it redraws the field errors and re-decides
 * whether the save button is enabled. The listener is attached only between onResume and onPause,
 * so the initial setText in onViewCreated runs before it is attached. Tapping save disables the
 * button and calls saveName, which shows a success dialog or a failure dialog with retry and
 * discard choices.
 */
package com.dortefen.homelink.connect.view.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.devices.AuthManager
import app.devices.ConnectDialogs
import app.devices.ConnectDialogs.DialogAction
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import resources.ColorHelper
import resources.StringResources
import validation.InputValidators
import viewmodel.AccountViewModel
import com.dortefen.homelink.connect.R.id as ViewIds

class ChangeNameFragment : Fragment(), TextWatcher {

    /**
     * Built in onViewCreated and used only to wire the toolbar's up navigation.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Obtained from AccountFragment's ViewModelStore in onViewCreated, so userDetails is the
     * account screen's copy; it must be set before refreshSaveButton or saveName run.
     */
    private lateinit var accountViewModel: AccountViewModel


    /**
     * The ok and discard actions both just navigate up; retry calls saveName again, which re-reads
     * the fields at that moment.
     */
    private fun saveName() {
        val okAction = DialogAction(
            { NavHostFragment.findNavController(this).navigateUp() },
            StringResources.instance.getString(R.string.ok)
        )
        val retryAction = DialogAction(
            { saveName() },
            StringResources.instance.getString(R.string.retry)
        )
        val discardAction = DialogAction(
            { NavHostFragment.findNavController(this).navigateUp() },
            StringResources.instance.getString(R.string.discard_changes)
        )
        val firstName = requireView().findViewById<TextInputEditText>(ViewIds.firstNameEditText).text.toString()
        val lastName = requireView().findViewById<TextInputEditText>(ViewIds.lastNameEditText).text.toString()
        // Calls AuthManager only when both names are non-empty and at least one differs from the
        // stored value; if userDetails is null, any non-empty pair counts as changed. These
        // strings are not trimmed, unlike in refreshSaveButton.
        if (
            (firstName.isNotEmpty() && lastName.isNotEmpty()) &&
            (firstName != accountViewModel.userDetails?.firstName ||
                    lastName != accountViewModel.userDetails?.lastName)
        ) {
            AuthManager.instance.updateName(
                firstName,
                lastName,
                SaveSuccessHandler(okAction),
                { authException ->
                    updateSaveButton(true)
                    ConnectDialogs.instance.showChangeNameFailureDialog(retryAction, discardAction)
                }
            )
        }
    }

    /**
     * Enabled only when both trimmed names are non-empty and one differs from the stored name:
     * with stored "Ann"/"Lee", typing "Ann " and "Lee" trims to equal values and leaves the button
     * disabled.
     */
    private fun refreshSaveButton() {
        val firstName = requireView().findViewById<TextInputEditText>(ViewIds.firstNameEditText).text.toString().trim()
        val lastName = requireView().findViewById<TextInputEditText>(ViewIds.lastNameEditText).text.toString().trim()

        updateSaveButton(
            (firstName.isNotEmpty() && lastName.isNotEmpty()) &&
                    (firstName != accountViewModel.userDetails?.firstName ||
                            lastName != accountViewModel.userDetails?.lastName)
        )
    }

    // Shows at most one error; the last name is only checked while it has focus.
    private fun validateNames(): Boolean {
        val firstName = requireView().findViewById<TextInputEditText>(ViewIds.firstNameEditText).text.toString().trim()
        val lastName = requireView().findViewById<TextInputEditText>(ViewIds.lastNameEditText).text.toString().trim()

        var isInvalid = false
        // Both errors are cleared first so an error from a previous keystroke never lingers after
        // the input is fixed.
        requireView().findViewById<TextInputLayout>(ViewIds.firstNameTextInputLayout).error = null
        requireView().findViewById<TextInputLayout>(ViewIds.lastNameTextInputLayout).error = null
        // An empty first name short-circuits the rest, so the last name is never checked while the
        // first is blank.
        if (firstName.isNotEmpty()) {
            if (!InputValidators.instance.nameValidator().isValid(firstName)) {
                requireView().findViewById<TextInputLayout>(ViewIds.firstNameTextInputLayout).error =
                    StringResources.instance.getString(R.string.invalid_name)
                isInvalid = true
            } else if (requireView().findViewById<TextInputEditText>(ViewIds.lastNameEditText).hasFocus() && lastName.isEmpty()) {
                requireView().findViewById<TextInputLayout>(ViewIds.lastNameTextInputLayout).error =
                    StringResources.instance.getString(R.string.enter_name)
                isInvalid = true
            } else if (requireView().findViewById<TextInputEditText>(ViewIds.lastNameEditText).hasFocus() &&
                !InputValidators.instance.nameValidator().isValid(lastName)) {
                requireView().findViewById<TextInputLayout>(ViewIds.lastNameTextInputLayout).error =
                    StringResources.instance.getString(R.string.invalid_name)
                isInvalid = true
            }
        } else {
            requireView().findViewById<TextInputLayout>(ViewIds.firstNameTextInputLayout).error =
                StringResources.instance.getString(R.string.enter_name)
            isInvalid = true
        }
        // The result is not used by afterTextChanged; enabling the button depends only on
        // refreshSaveButton's emptiness and change test.
        return !isInvalid
    }

    private fun updateSaveButton(enabled: Boolean) {
        requireView().findViewById<MaterialButton>(ViewIds.changeNameButton).apply {
            isEnabled = enabled
            // The background colour is set together with isEnabled so the look matches the
            // button's state.
            val colorId = if (enabled) R.color.blue_light else R.color.background_secondary
            setBackgroundColor(ColorHelper.instance.getColor(colorId))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_change_name, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Removing the watcher here pairs with adding it in onResume, so resuming never registers
        // the fragment twice on the same field.
        requireView().findViewById<TextInputEditText>(ViewIds.firstNameEditText).removeTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(ViewIds.lastNameEditText).removeTextChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<TextInputEditText>(ViewIds.firstNameEditText).addTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(ViewIds.lastNameEditText).addTextChangedListener(this)
        // Sets the button's initial state from the prefilled names, because setText ran before the
        // watcher was attached and triggered no callback.
        refreshSaveButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = NavHostFragment.findNavController(this)
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        requireView().findViewById<MaterialToolbar>(ViewIds.changeNameToolbar)
            .setupWithNavController(navController, appBarConfiguration)
        requireView().findViewById<MaterialButton>(ViewIds.changeNameButton).setOnClickListener {
            // Disabled before saving so repeated taps cannot start overlapping updates while one
            // is pending.
            updateSaveButton(false)
            saveName()
        }
        // Scoped to AccountFragment's store rather than this fragment's, so both screens share one
        // AccountViewModel instance and its userDetails.
        accountViewModel = ViewModelProvider(
            AccountFragment.getInstance().viewModelStore,
            defaultViewModelProviderFactory
        )[AccountViewModel::class.java]
        requireView().findViewById<TextInputEditText>(ViewIds.firstNameEditText).setText(accountViewModel.userDetails?.firstName)
        requireView().findViewById<TextInputEditText>(ViewIds.lastNameEditText).setText(accountViewModel.userDetails?.lastName)
    }

    /**
     * Shows the success dialog whatever Boolean AuthManager passes; its ok action navigates back
     * up.
     */
    private class SaveSuccessHandler(private val action: DialogAction) : (Boolean) -> Unit {
        override fun invoke(updated: Boolean) {
            ConnectDialogs.instance.showChangeNameSuccessDialog(action)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Runs after every edit to either field; both fields share this one watcher, so errors and
     * button state are always recomputed from both values.
     */
    override fun afterTextChanged(s: Editable?) {
        validateNames()
        refreshSaveButton()
    }
}
