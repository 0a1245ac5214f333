/*
 * Presents an update notice as a flipping card, plus two separate alert dialogs. The outer
 * fragment inflates a frame and adds an UpdateDialogFragment card to it. That card's why-text
 * swaps in an UpdateReasonFragment card through the shared back stack with flip animations, and
 * the reason card's close button pops back. Card buttons navigate through the enclosing nav
 * controller to account creation, sign-in or up. showReasonDialog and showForgotPasswordDialog
 * instead build AlertDialogs on a given activity, and their buttons close the dialog, open the
 * reason dialog or navigate.
 */
package com.dortefen.homelink.connect.view.dialog

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.dortefen.homelink.connect.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.DeviceUtils

class UpdateIsHereDialog : Fragment() {

  private val viewCache = mutableMapOf<Int, View?>()

  private fun closeReasonDialog(dialog: AlertDialog, it: View?) {
    dialog.cancel()
  }

  private fun closeForgotPasswordDialog(dialog: AlertDialog, it: View?) {
    dialog.cancel()
  }

  /**
   * Opens the reason dialog on top, and the forgot-password dialog stays open underneath.
   */
  private fun onReasonClicked(updateIsHereDialog: UpdateIsHereDialog, activity: Activity, it: View?) {
    updateIsHereDialog.showReasonDialog(activity)
  }

  private fun onCreateAccountClicked(dialog: AlertDialog, activity: Activity, it: View?) {
    dialog.cancel()
    val navController = Navigation.findNavController(activity, R.id.mainScreenNavHostFragment)

    // setGraph drops the current back stack and opens the new account-creation graph at its
    // start destination.
    navController.setGraph(R.navigation.new_create_account_nav_graph)
  }

  /**
   * The action is resolved from the nav controller's current destination, so navigate throws
   * IllegalArgumentException unless that destination knows it. The bundle becomes the target's
   * arguments.
   */
  private fun onResetPasswordClicked(dialog: AlertDialog, activity: Activity, bundle: Bundle, it: View?) {
    dialog.cancel()
    Navigation.findNavController(activity, R.id.mainScreenNavHostFragment).navigate(
      R.id.action_signInFragment_to_resetPasswordFragment,
      bundle
    )
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_onboarding_connected_experience, container, false)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Committed before this fragment's view exists. The child is placed in
    // onboardingConnectedExperienceFrameLayout once that view is inflated. A recreated fragment
    // gets its child back from the saved state.
    if (savedInstanceState == null) with(childFragmentManager.beginTransaction()) {
      add(R.id.onboardingConnectedExperienceFrameLayout, UpdateDialogFragment())
      commit()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViews()
  }

  fun clearViews() {
    viewCache.clear()
  }

  /**
   * Each call inflates a fresh layout and builds a new dialog, and the close button cancels only
   * that instance. The text is parsed as legacy-mode HTML, so markup in the string resource is
   * rendered.
   */
  fun showReasonDialog(activity: Activity) {
    activity.layoutInflater.inflate(R.layout.update_dialog_reason, null).run {
      val dialog = AlertDialog.Builder(activity, R.style.AppTheme_MaterialCardViewTheme).setView(this).create()
      findViewById<TextView>(R.id.whyAmISeeingThisText).run {
        text = HtmlCompat.fromHtml(activity.getString(R.string.whyAmISeeingThisText), HtmlCompat.FROM_HTML_MODE_LEGACY)
      }
      findViewById<View>(R.id.update_reason_closeButton).setOnClickListener { closeReasonDialog(dialog, it) }
      dialog.show()
      dialog.window?.let {
        it.setBackgroundDrawableResource(R.color.black)
        it.attributes = it.attributes.apply {
          width = WindowManager.LayoutParams.MATCH_PARENT
          height = WindowManager.LayoutParams.WRAP_CONTENT
          it.setGravity(Gravity.CENTER_VERTICAL)
        }
      }
      // A view inflated with a null root has no layout params until show() attaches it to the
      // dialog, so this cast depends on running after show(). The margin from
      // DeviceUtils.dpToPx(16f) is applied on all four sides.
      layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        val margin = DeviceUtils.dpToPx(16f).toInt()
        setMargins(margin, margin, margin, margin)
      }
    }
  }

  /**
   * Builds the same full-width black dialog as showReasonDialog, with four actions. Close cancels
   * it, the why-text opens the reason dialog over it, and create account and reset password cancel
   * it before navigating. The bundle is only passed on to the reset-password destination.
   */
  fun showForgotPasswordDialog(activity: Activity, bundle: Bundle) {
    activity.layoutInflater.inflate(R.layout.forgot_password_update, null).run {
      val dialog = AlertDialog.Builder(activity, R.style.AppTheme_MaterialCardViewTheme).setView(this).create()
      findViewById<View>(R.id.forgot_password_closeButton).setOnClickListener { closeForgotPasswordDialog(dialog, it) }
      findViewById<View>(R.id.whyAmISeeingThisText).setOnClickListener { onReasonClicked(this@UpdateIsHereDialog, activity, it) }
      findViewById<View>(R.id.createAccountButton).setOnClickListener { onCreateAccountClicked(dialog, activity, it) }
      findViewById<View>(R.id.resetPasswordButton).setOnClickListener { onResetPasswordClicked(dialog, activity, bundle, it) }
      dialog.show()
      dialog.window?.let {
        it.setBackgroundDrawableResource(R.color.black)
        it.attributes = it.attributes.apply {
          width = WindowManager.LayoutParams.MATCH_PARENT
          height = WindowManager.LayoutParams.WRAP_CONTENT
          it.setGravity(Gravity.CENTER_VERTICAL)
        }
      }
      layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        val margin = DeviceUtils.dpToPx(16f).toInt()
        setMargins(margin, margin, margin, margin)
      }
    }
  }

  class UpdateDialogFragment : Fragment() {

    private val viewCache = mutableMapOf<Int, View?>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.update_dialog, container, false)

    /**
     * findNavController walks up through the outer UpdateIsHereDialog to the enclosing
     * NavHostFragment, so the updateIsHereDialog actions resolve from that destination.
     */
    private fun navigateToCreateAccount(updateDialogFragment: UpdateDialogFragment, it: View?) {
      NavHostFragment.findNavController(updateDialogFragment)
        .navigate(R.id.action_updateIsHereDialog_to_new_create_account_nav_graph)
    }

    private fun navigateToSignIn(updateDialogFragment: UpdateDialogFragment, it: View?) {
      with(NavHostFragment.findNavController(updateDialogFragment)) {
        // When DeviceUtils.hasDestination reports signinfragment, popping to it without removing
        // it reuses that entry instead of stacking a second sign-in screen. Otherwise the action
        // pushes one.
        val signInOnBackStack = DeviceUtils.hasDestination(this, "signinfragment")
        if (signInOnBackStack) {
          popBackStack(R.id.signInFragment, false)
        } else {
          navigate(R.id.action_updateIsHereDialog_to_signInFragment)
        }
      }
    }

    private fun navigateUp(updateDialogFragment: UpdateDialogFragment, it: View?) {
      NavHostFragment.findNavController(updateDialogFragment).navigateUp()
    }

    /**
     * parentFragmentManager is the outer fragment's child manager, so the replace targets the
     * frame the card was added to. The animators are enter, exit, pop-enter and pop-exit. Adding
     * to the back stack lets UpdateReasonFragment pop back with the left-flip pair.
     */
    private fun showReasonFragment(updateDialogFragment: UpdateDialogFragment, it: View?) {
      updateDialogFragment.parentFragmentManager
        .beginTransaction()
        .setCustomAnimations(
          R.animator.card_flip_right_in,
          R.animator.card_flip_right_out,
          R.animator.card_flip_left_in,
          R.animator.card_flip_left_out
        )
        .replace(R.id.onboardingConnectedExperienceFrameLayout, UpdateReasonFragment())
        .addToBackStack(null)
        .commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      // cameraDistance is in pixels, so the base is multiplied by density to keep the flip's
      // perspective alike on every screen. At density 3.0, for example, it becomes 24000.
      val scale: Float = resources.displayMetrics.density
      findCachedView<MaterialCardView>(ViewIds.updateDialogCard)!!.run {
        cameraDistance = 8000 * scale
        isEnabled = false
      }
      // Each lookup uses !!, so the layout must contain all these ids, or onViewCreated throws.
      findCachedView<MaterialButton>(ViewIds.createAccountButton)!!.setOnClickListener { navigateToCreateAccount(this@UpdateDialogFragment, it) }
      findCachedView<MaterialButton>(ViewIds.alreadyCreatedButton)!!.setOnClickListener { navigateToSignIn(this@UpdateDialogFragment, it) }
      findCachedView<ImageView>(ViewIds.update_closeButton)!!.setOnClickListener { navigateUp(this@UpdateDialogFragment, it) }
      findCachedView<TextView>(ViewIds.whyAmISeeingThisText)!!.setOnClickListener { showReasonFragment(this@UpdateDialogFragment, it) }
    }

    override fun onDestroyView() {
      super.onDestroyView()
      // Dropping cached views of the destroyed hierarchy makes a view recreated after a back-stack
      // return get looked up fresh instead of reusing stale entries.
      clearViews()
    }

    fun clearViews() {
      viewCache.clear()
    }

    /**
     * Checks viewCache first, then falls back to findViewById on the fragment's view and stores
     * the result. A cached null fails the as? check and causes a new lookup. The unchecked cast
     * trusts the caller's T.
     */
    fun <T : View?> Fragment.findCachedView(
      @IdRes idRes: Int
    ): T? = (
      viewCache[idRes] as? T
        ?: this.view?.findViewById<T>(idRes).also { viewCache[idRes] = it }
      )
  }

  /**
   * The back face of the card shows the HTML reason text and removes itself from the shared back
   * stack when closed.
   */
  class UpdateReasonFragment : Fragment() {

    private val viewCache = mutableMapOf<Int, View?>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.update_dialog_reason, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      findCachedView<TextView>(ViewIds.whyAmISeeingThisText)!!.text = HtmlCompat.fromHtml(getString(R.string.whyAmISeeingThisText), HtmlCompat.FROM_HTML_MODE_LEGACY)
      val scale: Float = resources.displayMetrics.density
      // Uses the same density-scaled camera distance as the front card, so both faces of the flip
      // share one perspective.
      findCachedView<MaterialCardView>(ViewIds.updateDialogReasonCard)!!.cameraDistance = 8000 * scale
      findCachedView<MaterialCardView>(ViewIds.updateDialogReasonCard)!!.isEnabled = false
      findCachedView<ImageView>(ViewIds.update_reason_closeButton)!!.let { closeButton ->
        closeButton.setOnClickListener { closeReasonFragment(this@UpdateReasonFragment, it) }
      }
    }

    private fun closeReasonFragment(updateReasonFragment: UpdateReasonFragment, it: View?) {
      with(updateReasonFragment.parentFragmentManager) {
        // Undoes the transaction added by showReasonFragment, bringing UpdateDialogFragment back
        // with the left-flip pop animations. With an empty back stack, nothing happens.
        popBackStack()
      }
    }

    override fun onDestroyView() {
      super.onDestroyView()
      clearViews()
    }

    fun clearViews() {
      viewCache.clear()
    }

    fun <T : View?> Fragment.findCachedView(
      @IdRes idRes: Int
    ): T? = (
      viewCache[idRes] as? T
        ?: this.view?.findViewById<T>(idRes).also { viewCache[idRes] = it }
      )
  }
}
