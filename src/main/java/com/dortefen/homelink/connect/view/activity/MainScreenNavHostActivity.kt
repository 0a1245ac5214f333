/*
 * Hosts the main navigation graph and forwards system events to the first fragment in the nav
 * host's child fragment manager. Back, navigate-up, pause and resume each look that fragment up
 * afresh. They call it only if it implements BackPressHandler, NavigateUpHandler, PauseHandler or
 * ResumeHandler respectively, so fragments opt in by implementing the interface.
 */
package com.dortefen.homelink.connect.view.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import base.BaseActivity
import com.dortefen.homelink.connect.R
import handlers.BackPressHandler
import handlers.NavigateUpHandler
import handlers.PauseHandler
import handlers.ResumeHandler

class MainScreenNavHostActivity : BaseActivity() {

  /**
   * Data of the last intent delivered to [onNewIntent].
   */
  private var pendingDeepLink: Uri? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main_screen_nav_host)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    pendingDeepLink = intent?.data
  }

  override fun onBackPressed() {
    val navController = findNavController(R.id.mainScreenNavHostFragment)
    // The system back press is swallowed on these destinations and on any destination whose parent
    // graph is homelink_training_connected_nav_graph.
    val isSpecificDestination = navController.currentDestination?.id in setOf(
      R.id.dortefenTermsAndPolicyFragment,
      R.id.createAccountOptInPreferencesFragment,
      R.id.emailVerificationFragment,
      R.id.onBoardingAccountCreationFragment,
      R.id.onBoardingSmartHomeFragment,
      R.id.trainingGarageLadderFragment,
      R.id.changeNameFragment,
      R.id.optInPreferencesFragment,
    )
    val navigationDestinationParent = navController.currentDestination?.parent
    if (isSpecificDestination || (navigationDestinationParent?.id == R.id.homelink_training_connected_nav_graph)) {
      // Back press is blocked on these destinations
    } else {
      super.onBackPressed()
    }

    // Runs whether or not super handled the press, so a handler fragment gets the callback even on
    // blocked destinations.
    val currentFragment = supportFragmentManager.findFragmentById(R.id.mainScreenNavHostFragment)?.childFragmentManager?.fragments?.get(0)
    if (currentFragment is BackPressHandler) {
      currentFragment.onBackPressed()
    }
  }

  override fun onNavigateUp(): Boolean {
    fun findNavHostNavigateUpInterface(): NavigateUpHandler? = (supportFragmentManager.findFragmentById(R.id.mainScreenNavHostFragment)?.childFragmentManager?.fragments?.get(0)) as? NavigateUpHandler
    findNavHostNavigateUpInterface()?.handleNavigateUp()

    // The fallback lambda returns false, so NavigationUI never leaves the activity from the start
    // destination. Its result is ignored, and super.onNavigateUp() supplies the return value.
    findNavController(R.id.mainScreenNavHostFragment).let { navController ->
      NavigationUI.navigateUp(
        navController,
        AppBarConfiguration(navController.graph) { false }
      )
    }

    return super.onNavigateUp()
  }

  /**
   * The fragment is told before super.onPause(), just as onResume notifies it before
   * super.onResume().
   */
  override fun onPause() {
    ((supportFragmentManager.findFragmentById(R.id.mainScreenNavHostFragment)?.childFragmentManager?.fragments?.get(0)) as? PauseHandler)
      .let { currentFragment ->
        currentFragment?.handlePause()
      }
    super.onPause()
  }

  override fun onResume() {
    ((supportFragmentManager
      .findFragmentById(R.id.mainScreenNavHostFragment)
      ?.childFragmentManager?.fragments?.get(0)) as? ResumeHandler)?.handleResume()
    super.onResume()
  }
}
