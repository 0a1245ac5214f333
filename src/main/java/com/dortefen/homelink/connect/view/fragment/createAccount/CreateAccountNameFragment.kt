/*
 * Collects a first and last name as the opening sign-up step and passes them, trimmed, to the
 * email step. Each edit in either field re-runs validation and updates the Next button, which
 * needs only both fields to be non-empty. Stricter checks gate submission from the button or from
 * the Done key on the last-name field. A shared analytics flag records the start of sign-up when
 * the view is created, and an exit when this fragment is destroyed while the flag is still set.
 * View lookups go through a cache emptied in onDestroyView.
 */
package com.dortefen.homelink.connect.view.fragment.createAccount

import analytics.Analytics
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.ColorHelper
import resources.StringResources
import validation.InputValidators

class CreateAccountNameFragment : Fragment(), TextWatcher {

    // region Properties

    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Views by id for the current view hierarchy only, filled lazily by findViewCached.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    // endregion Properties

    // region TextWatcher

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * The watcher is attached to both fields, so the focus rule in validateNameFields decides
     * whether a first-name edit can flag the last name.
     */
    override fun afterTextChanged(s: Editable?) {
        validateNameFields()
        updateNextEnabledFromName()
    }

    // endregion TextWatcher

    // region LifeCycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The flag stops the start event from firing again each time the view is recreated, e.g.
        // when returning from the email step.
        if (!Analytics.isSignupStarted()) {
            Analytics.trackEvent(event = "start-signup")
            Analytics.setSignupStarted(true)
        }

        val view = inflater.inflate(R.layout.fragment_create_account_name, container, false)

        return view
    }

    override fun onDestroy() {
        // onDestroy runs when the fragment itself goes away, not when only its view does while a
        // later step is shown. Clearing the flag lets a new visit track start-signup again.
        if (Analytics.isSignupStarted()) {
            Analytics.trackEvent(event = "user-exit")
            Analytics.setSignupStarted(false)
        }

        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = NavHostFragment.findNavController(this)

        val navGraph = navController.graph

        // Built from the whole graph, so only its start destination is top-level. The fallback is
        // consulted when the controller cannot navigate up.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener(NameNavigateUpFallback)
            .build()

        val navigationToolbar =
            findViewCached<MaterialToolbar>(ViewIds.createAccountNameToolbar)

        NavigationUI.setupWithNavController(
            navigationToolbar,
            navController,
            appBarConfiguration
        )
    }

    override fun onResume() {
        super.onResume()

        // One watcher serves both fields, and afterTextChanged does not check which one changed.
        findViewCached<TextInputEditText>(ViewIds.firstNameEditText).addTextChangedListener(this)
        findViewCached<TextInputEditText>(ViewIds.lastNameEditText).addTextChangedListener(this)

        bindNameListeners()

        // Sets the initial button state from any text already in the fields.
        updateNextEnabledFromName()
    }

    override fun onPause() {
        super.onPause()

        findViewCached<TextInputEditText>(ViewIds.firstNameEditText).removeTextChangedListener(this)
        findViewCached<TextInputEditText>(ViewIds.lastNameEditText).removeTextChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the views of the destroyed hierarchy so a recreated layout is looked up afresh.
        clearViewCache()
    }

    // endregion LifeCycle

    // region Private Methods

    private fun <T : View> findViewCached(@IdRes id: Int): T {
        // The cast is unchecked, so the type argument must match the view behind the id.
        @Suppress("UNCHECKED_CAST")
        return (viewCache[id] ?: run {
            // view is null outside the view's lifetime, and a missing view is not cached.
            val found = view?.findViewById<View>(id)
            if (found != null) {
                viewCache[id] = found
            }
            found
        }) as T
    }

    private fun clearViewCache() {
        viewCache.clear()
    }

    private fun submitName() {
        // submit = true applies the last-name checks whatever field has focus.
        if (validateNameFields(submit = true)) {
            val navController = NavHostFragment.findNavController(this)

            // Guards against a second navigation, e.g. a Next tap and a Done action in quick
            // succession, since the action exists only from this destination.
            if (navController.currentDestination?.id == R.id.createAccountNameFragment) {
                // A fresh bundle carries only the two trimmed names, under the companion keys.
                navController.navigate(
                    R.id.action_createAccountNameFragment_to_createAccountEmailFragment,
                    bundleOf(
                        CREATE_ACCOUNT_FIRST_NAME_KEY to
                            findViewCached<TextInputEditText>(ViewIds.firstNameEditText).text.toString().trim(),
                        CREATE_ACCOUNT_LAST_NAME_KEY to
                            findViewCached<TextInputEditText>(ViewIds.lastNameEditText).text.toString().trim()
                    )
                )
            }
        }
    }

    /**
     * Tests the raw text, so '  ' counts as filled and enables Next. Validation trims it to empty
     * and rejects it on submit.
     */
    private fun updateNextEnabledFromName() {
        val firstNameText = findViewCached<TextInputEditText>(ViewIds.firstNameEditText).text.toString()
        val lastNameText = findViewCached<TextInputEditText>(ViewIds.lastNameEditText).text.toString()

        setNextButtonEnabled(firstNameText.isNotEmpty() && lastNameText.isNotEmpty())
    }

    /**
     * Both errors are cleared, then at most one is set, with the first name checked before the
     * last. Last-name checks run only on submit or while that field has focus, so typing the first
     * name never flags an empty last name.
     */
    private fun validateNameFields(submit: Boolean = false): Boolean {
        var hasError = false
        val firstName = findViewCached<TextInputEditText>(ViewIds.firstNameEditText).text.toString().trim()
        val lastName = findViewCached<TextInputEditText>(ViewIds.lastNameEditText).text.toString().trim()

        findViewCached<TextInputLayout>(ViewIds.firstNameTextInputLayout).error = null
        findViewCached<TextInputLayout>(ViewIds.lastNameTextInputLayout).error = null

        when {
            firstName.isEmpty() -> {
                findViewCached<TextInputLayout>(ViewIds.firstNameTextInputLayout).error =
                    StringResources.getString(R.string.enter_name)
                hasError = true
            }

            // Reached only for a non-empty first name, so an empty field always gets enter_name
            // rather than invalid_name.
            !InputValidators.nameValidator().isValid(firstName) -> {
                findViewCached<TextInputLayout>(ViewIds.firstNameTextInputLayout).error =
                    StringResources.getString(R.string.invalid_name)
                hasError = true
            }

            (submit || findViewCached<TextInputEditText>(ViewIds.lastNameEditText).hasFocus())
                    && lastName.isEmpty() -> {
                findViewCached<TextInputLayout>(ViewIds.lastNameTextInputLayout).error =
                    StringResources.getString(R.string.enter_name)
                hasError = true
            }

            (submit || findViewCached<TextInputEditText>(ViewIds.lastNameEditText).hasFocus())
                    && !InputValidators.nameValidator().isValid(lastName) -> {
                findViewCached<TextInputLayout>(ViewIds.lastNameTextInputLayout).error =
                    StringResources.getString(R.string.invalid_name)
                hasError = true
            }
        }

        return !hasError
    }

    private fun setNextButtonEnabled(enabled: Boolean) {
        findViewCached<MaterialButton>(ViewIds.newAccountNameButton).isEnabled = enabled

        // Enabled state and colour change together: blue_light when enabled, background_secondary
        // otherwise.
        val colorRes = if (enabled) R.color.blue_light else R.color.background_secondary
        findViewCached<MaterialButton>(ViewIds.newAccountNameButton).setBackgroundColor(
            ColorHelper.getColor(colorRes)
        )
    }

    // endregion Private Methods

    // region Listeners

    private fun bindNameListeners() {
        // Done on the last-name field submits like the Next button. Other actions return false, so
        // the default handling still applies.
        findViewCached<TextInputEditText>(ViewIds.lastNameEditText).setOnEditorActionListener { textView, actionId, keyEvent ->
            onLastNameEditorAction(textView, actionId, keyEvent)
        }

        findViewCached<MaterialButton>(ViewIds.newAccountNameButton).setOnClickListener {
            onNextClick(
                it
            )
        }
    }

    private fun onLastNameEditorAction(
        textView: TextView?,
        actionId: Int,
        keyEvent: KeyEvent?
    ): Boolean {
        var handled = false

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitName()
            handled = true
        }

        return handled
    }

    /**
     * The clicked view is not used. The button and the Done action both route through submitName.
     */
    private fun onNextClick(view: View) {
        submitName()

    }

    // endregion Listeners

    companion object {
        /**
         * Bundle keys for the names passed to the email step.
         */
        const val CREATE_ACCOUNT_FIRST_NAME_KEY = "CREATE_ACCOUNT_FIRST_NAME_KEY"
        const val CREATE_ACCOUNT_LAST_NAME_KEY = "CREATE_ACCOUNT_LAST_NAME_KEY"
    }
}
