/*
 * Collects an email address typed twice and moves sign-up on to the password step. The Next button
 * is enabled whenever both fields look like email addresses. Errors appear when a field loses
 * focus, and a full format-and-match check gates submission from the button or the keyboard's Done
 * action. On success the address is added to the bundle this fragment was started with, so the
 * values it already carries go on with it. Listeners are attached in onResume, and view lookups go
 * through a cache that onDestroyView empties.
 */
package com.dortefen.homelink.connect.view.fragment.createAccount

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.annotation.IdRes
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

class CreateAccountEmailFragment :
    Fragment(),
    TextWatcher,
    View.OnFocusChangeListener {

    // region Properties

    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Views by id for the current view hierarchy only. findViewCached fills it lazily, and it must
     * be emptied when the view is destroyed, or a recreated layout would be served stale views.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    // endregion Properties

    // region TextWatcher

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * This watcher is registered only on the verify field. Each edit there re-evaluates the Next
     * button and removes the mismatch error while the user corrects it.
     */
    override fun afterTextChanged(s: Editable?) {
        updateNextEnabledFromEmail()
        findViewCached<TextInputLayout>(ViewIds.verifyEmailTextInputLayout).error = null

    }
    // endregion TextWatcher

    // region OnFocusChangeListener

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (view) {
            findViewCached<TextInputEditText>(ViewIds.emailEditText) -> {
                // Leaving the first field checks its format. Entering it clears its error so no
                // stale message shows while editing.
                if (!hasFocus) {
                    updateNextEnabledFromEmail()
                    validateEmailField()
                } else {
                    findViewCached<TextInputLayout>(ViewIds.emailTextInputLayout).error = null
                }
            }

            findViewCached<TextInputEditText>(ViewIds.verifyEmailEditText) -> {
                if (!hasFocus) {
                    updateNextEnabledFromEmail()
                    validateEmailMatch()
                }
            }
        }
    }

    // endregion OnFocusChangeListener

    // region LifeCycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_create_account_email, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = NavHostFragment.findNavController(this)

        val navGraph = navController.graph

        // Built from the whole graph, so only the graph's start destination is treated as
        // top-level. The fallback is consulted when the controller cannot handle up navigation.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener(EmailNavigateUpFallback)
            .build()

        val navigationToolbar =
            findViewCached<MaterialToolbar>(ViewIds.createAccountEmailToolbar)

        NavigationUI.setupWithNavController(
            navigationToolbar,
            navController,
            appBarConfiguration
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Runs once the view is torn down, e.g. when moving forward in the flow, so the next view
        // lookups find fresh views.
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()

        findViewCached<TextInputEditText>(ViewIds.emailEditText).onFocusChangeListener = this
        findViewCached<TextInputEditText>(ViewIds.verifyEmailEditText).onFocusChangeListener = this
        findViewCached<TextInputEditText>(ViewIds.verifyEmailEditText).addTextChangedListener(this)

        bindEmailListeners()

        // Sets the initial button state from whatever text the fields already hold, such as text
        // restored when returning to this step.
        updateNextEnabledFromEmail()
    }

    override fun onPause() {
        super.onPause()

        findViewCached<TextInputEditText>(ViewIds.emailEditText).onFocusChangeListener = null
        findViewCached<TextInputEditText>(ViewIds.verifyEmailEditText).removeTextChangedListener(this)
    }

    // endregion LifeCycle

    // region Private Methods

    private fun <T : View> findViewCached(@IdRes id: Int): T {
        // The cast is unchecked, so the caller's type argument must match the view that the id
        // refers to.
        @Suppress("UNCHECKED_CAST")
        return (viewCache[id] ?: run {
            // view is null before onCreateView and after onDestroyView. A missing view is not
            // cached, so a later call can still find it.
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



    private fun onNextClick(view: View) {
        submitEmail()
    }

    private fun submitEmail() {
        // validateEmailMatch both decides the outcome and displays the errors, so a failed submit
        // leaves its message on screen.
        if (validateEmailMatch()) {
            val navController = NavHostFragment.findNavController(this)

            // Skips navigating once the controller has left this destination, e.g. after a Next
            // tap and a Done action in quick succession, because the action is defined only from
            // here.
            if (navController.currentDestination?.id == R.id.createAccountEmailFragment) {
                // The email is written into this fragment's own arguments. If none were supplied,
                // nothing is stored and navigate receives a null bundle.
                arguments?.putString(
                    CREATE_ACCOUNT_EMAIL_KEY,
                    findViewCached<TextInputEditText>(ViewIds.emailEditText).text.toString()
                )

                navController.navigate(
                    R.id.action_createAccountEmailFragment_to_createAccountPasswordFragment,
                    arguments
                )
            }
        }
    }

    private fun updateNextEnabledFromEmail() {
        val emailText = findViewCached<TextInputEditText>(ViewIds.emailEditText).text.toString()
        val verifyEmailText = findViewCached<TextInputEditText>(ViewIds.verifyEmailEditText).text.toString()

        val emailIsValid = Patterns.EMAIL_ADDRESS.matcher(emailText).matches()
        val verifyEmailIsValid = Patterns.EMAIL_ADDRESS.matcher(verifyEmailText).matches()

        setNextButtonEnabled(emailIsValid && verifyEmailIsValid)
    }

    /**
     * Checks the format of the first field alone. When that check fails, the verify error is
     * cleared so only one message is shown.
     */
    private fun validateEmailField() {
        val email = findViewCached<TextInputEditText>(ViewIds.emailEditText).text.toString()

        findViewCached<TextInputLayout>(ViewIds.emailTextInputLayout).error = null

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            findViewCached<TextInputLayout>(ViewIds.emailTextInputLayout).error =
                StringResources.getString(R.string.not_a_valid_email_address)
            findViewCached<TextInputLayout>(ViewIds.verifyEmailTextInputLayout).error = null
        }
    }

    private fun validateEmailMatch(): Boolean {
        val email = findViewCached<TextInputEditText>(ViewIds.emailEditText).text.toString()
        val verifyEmail = findViewCached<TextInputEditText>(ViewIds.verifyEmailEditText).text.toString()

        var hasError = false

        findViewCached<TextInputLayout>(ViewIds.emailTextInputLayout).error = null
        findViewCached<TextInputLayout>(ViewIds.verifyEmailTextInputLayout).error = null

        when {
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                findViewCached<TextInputLayout>(ViewIds.emailTextInputLayout).error =
                    StringResources.getString(R.string.not_a_valid_email_address)
                hasError = true
            }

            email != verifyEmail -> {
                findViewCached<TextInputLayout>(ViewIds.verifyEmailTextInputLayout).error =
                    StringResources.getString(R.string.email_addresses_do_not_match)
                hasError = true
            }
        }

        return !hasError
    }

    private fun setNextButtonEnabled(enabled: Boolean) {
        findViewCached<MaterialButton>(ViewIds.newAccountEmailButton).isEnabled = enabled

        // Enabled state and background colour are kept in step: blue_light when enabled,
        // background_secondary otherwise.
        val colorRes = if (enabled) R.color.blue_light else R.color.background_secondary
        findViewCached<MaterialButton>(ViewIds.newAccountEmailButton).setBackgroundColor(
            ColorHelper.getColor(colorRes)
        )
    }

    // endregion Private Methods

    // region Listeners

    private fun bindEmailListeners() {
        // The Done key on the verify field submits the same way as the Next button.
        findViewCached<TextInputEditText>(ViewIds.verifyEmailEditText).setOnEditorActionListener { textView, actionId, keyEvent ->
            onVerifyEditorAction(textView, actionId, keyEvent)
        }

        findViewCached<MaterialButton>(ViewIds.newAccountEmailButton).setOnClickListener {
            onNextClick(
                it
            )
        }
    }

    private fun onVerifyEditorAction(
        textView: TextView?,
        actionId: Int,
        keyEvent: KeyEvent?
    ): Boolean {
        var handled = false

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitEmail()
            handled = true
        }

        return handled
    }

    // endregion Listeners

    companion object {
        const val CREATE_ACCOUNT_EMAIL_KEY = "CREATE_ACCOUNT_EMAIL_KEY"
    }
}
