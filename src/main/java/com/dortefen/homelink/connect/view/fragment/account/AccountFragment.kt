/*
 * Shows the signed-in user's name and email on the account screen and routes taps on its cards to
 * the change-name, change-email, change-password and delete-account screens, or to a sign-out
 * confirmation. The work is split across lifecycle callbacks: onCreateView inflates the layout and
 * logs telemetry, onViewCreated creates the view model and sets up the toolbar and card listeners,
 * onResume registers on the account event bus and starts a forced user-details fetch, and onPause
 * unregisters. Each fetched resource is pushed into the view model and the labels, and it drives
 * the swipe-refresh spinner. A sign-out event is moved to the UI thread, where it shows a dialog
 * whose action pops the back stack.
 */
package com.dortefen.homelink.connect.view.fragment.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.devices.AuthManager
import app.devices.ConnectDialogs
import app.devices.ConnectDialogs.DialogAction
import app.devices.Telemetry
import data.Resource
import data.ResourceState
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.ColorHelper
import viewmodel.AccountViewModel
import viewmodel.UserDetailsRepository
import events.EventRegistrable

class AccountFragment : Fragment(), EventRegistrable
{
    private lateinit var appBarConfiguration : AppBarConfiguration
    private lateinit var accountViewModel : AccountViewModel
    private val userDetailsRepository = UserDetailsRepository()
    // The LiveData currently being observed, kept so it can be detached before the next request;
    // null until the first resume.
    private var userDetails: LiveData<Resource<UserDetails>>? = null
    // Registration on this bus is paired in onResume and onPause, so onEvent can only run while
    // the screen is resumed.
    private val eventBus = HomeLinkConnectApp.getInstance().accountEventBus

    companion object
    {
        // Set by every construction through init, so it always holds the most recently created
        // AccountFragment. Because it is lateinit, reading it before any AccountFragment exists
        // throws.
        private lateinit var instance : AccountFragment

        fun getInstance() = instance
    }

    init
    {
        instance = this
    }

    // Both callers pass true. Observers are tied to this fragment's lifecycle, so they stop
    // receiving once it is destroyed. Only the latest request is observed, so resumes and
    // refreshes don't stack observers.
    private fun observeUserDetails(forceUserDetails: Boolean) = userDetailsRepository
        .getUserDetails(forceUserDetails)
        .also { userDetails?.removeObservers(this); userDetails = it }
        .observe(this) { updateUserDetails(it) }

    // Binds the data whenever the resource carries any, whatever its state. The spinner is on only
    // while the state is Loading, so a null resource or any other state turns it off.
    private fun updateUserDetails(resource: Resource<UserDetails>?)
    {
        resource?.data?.let { bindUserDetails(it) }
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer).isRefreshing =
            resource?.state == ResourceState.Loading
    }

    // The view model is updated first, so other screens that share it see the same details. The
    // name label joins first and last name with a single space.
    private fun bindUserDetails(userDetails: UserDetails)
    {
        accountViewModel.setUserDetails(userDetails)

        requireView().findViewById<TextView>(ViewIds.accountNameTextView).text =
            "${userDetails.firstName} ${userDetails.lastName}"

        requireView().findViewById<TextView>(ViewIds.accountEmailTextView).text =
            userDetails.email
    }

    private fun setupClickListeners()
    {
        requireView().findViewById<MaterialCardView>(ViewIds.changeNameCardView).setOnClickListener {
            findNavController()
                .navigate(R.id.action_accountFragment_to_changeNameFragment)
        }

        requireView().findViewById<MaterialCardView>(ViewIds.changeEmailCardView).setOnClickListener {
            findNavController()
                .navigate(R.id.action_accountFragment_to_changeEmailFragment)
        }

        requireView().findViewById<MaterialCardView>(ViewIds.changePasswordCardView).setOnClickListener {
            findNavController()
                .navigate(R.id.action_accountFragment_to_changePasswordFragment)
        }

        requireView().findViewById<MaterialCardView>(ViewIds.deleteAccountCardView).setOnClickListener {
            findNavController()
                .navigate(R.id.action_accountFragment_to_deleteAccountFragment)
        }

        // Only the dialog's confirm action signs out. The screen itself reacts later, through
        // SignedOutEvent.
        requireView().findViewById<MaterialCardView>(ViewIds.signOutCardView).setOnClickListener {
            ConnectDialogs.showSignOutConfirmationDialog(
                DialogAction(
                    callback = { AuthManager.signOut() }
                )
            )
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        Telemetry.logEvent("Account Information Entered", null)

        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    // With ASYNC delivery the handler runs on a background thread, so dialog work is posted to the
    // UI thread. requireActivity throws if the fragment is detached when the event arrives.
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: AuthManager.SignedOutEvent)
    {
        requireActivity().runOnUiThread {
            ConnectDialogs.showSignedOutConfirmationDialog(
                DialogAction(
                    callback = { findNavController().popBackStack() }
                )
            )
        }
    }

    override fun onPause()
    {
        super.onPause()
        unregisterEventBus(eventBus)
    }

    override fun onResume()
    {
        super.onResume()
        registerEventBus(eventBus)
        // Each resume starts a fresh forced fetch. observeUserDetails drops the previous observer,
        // so repeated resumes leave a single observer active.
        observeUserDetails(true)

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer).apply {
            // setOnRefreshListener replaces any earlier listener, so setting it on every resume
            // does not stack refresh handlers.
            setOnRefreshListener { observeUserDetails(true) }

            setColorSchemeColors(
                ColorHelper.getColor(R.color.blue_light)
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to this fragment's own store. ChangeEmailFragment reaches the
        // same instance through getInstance.
        accountViewModel =
            ViewModelProvider(viewModelStore, defaultViewModelProviderFactory)[AccountViewModel::class.java]

        val navController = findNavController()

        // Top-level destinations come from the graph's start destination, and no drawer is
        // attached. The fallback returns false, so an up action that the graph can't handle is
        // reported as not handled.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        requireView().findViewById<MaterialToolbar>(ViewIds.accountToolbar)
            .setupWithNavController(navController, appBarConfiguration)

        setupClickListeners()
    }
}
