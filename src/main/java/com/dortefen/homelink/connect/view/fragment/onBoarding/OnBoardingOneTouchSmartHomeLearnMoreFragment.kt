/*
 * Shows an onboarding "learn more" screen made of a toolbar with a close icon, a one-page
 * ViewPager and a sign-in link. Every pager position shows the same OnboardingOneTouchFragment
 * instance. The link's visibility follows the child fragment manager's back stack: a listener
 * added in onViewCreated and removed in onDestroyView hides the link while any entry is stacked.
 * Selecting a page pops one entry, which brings the link back once the stack is empty. Sign-in
 * navigation runs only while this fragment is the current destination.
 */
package com.dortefen.homelink.connect.view.fragment.onBoarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.viewpager.widget.ViewPager
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.dortefen.homelink.connect.R.id as ViewIds
import app.onboarding.OnboardingOneTouchFragment
import transformer.PageTransformer

class OnBoardingOneTouchSmartHomeLearnMoreFragment : Fragment(), ViewPager.OnPageChangeListener {

    private val oneTouchFragment = OnboardingOneTouchFragment() // Common for all pages
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Created once per fragment instance, so the same listener object can be removed again in
     * onDestroyView.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener { updateSignInVisibility() }

    companion object {
        const val SCREEN_COUNT = 1
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    // Pops any fragment pushed onto the child back stack.
    override fun onPageSelected(position: Int) {
        if (childFragmentManager.backStackEntryCount > 0) {
            // Only the top entry is removed, and the pop runs asynchronously. The back stack
            // listener then updates the sign-in link.
            childFragmentManager.popBackStack()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * With this behaviour, only the current page's fragment reaches RESUMED, and the other pages
     * stop at STARTED.
     */
    inner class LearnMorePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter calls this only when its fragment manager holds no fragment
            // tagged for the position. With SCREEN_COUNT 1, only position 0 is ever requested.
            return oneTouchFragment
        }

        override fun getCount(): Int {
            return SCREEN_COUNT
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_one_touch_smart_home_learn_more, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener calls requireView, which would throw once the view is gone, so it must not
        // outlive the view.
        childFragmentManager.removeOnBackStackChangedListener(backStackListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        val navGraph = navController.graph

        val smartHomeLearnMoreToolbar = requireView().findViewById<MaterialToolbar>(ViewIds.oneTouchSmartHomeLearnMoreToolbar)
        appBarConfiguration = AppBarConfiguration(navGraph, null, NavigateUpFallback)
        smartHomeLearnMoreToolbar.setupWithNavController(navController, appBarConfiguration)
        // This call comes after setupWithNavController so that the close icon replaces any
        // navigation icon the setup assigned.
        smartHomeLearnMoreToolbar.setNavigationIcon(R.drawable.ic_close)

        val pager = requireView().findViewById<ViewPager>(ViewIds.pager)
        pager.adapter = LearnMorePagerAdapter(childFragmentManager)
        pager.offscreenPageLimit = 1
        pager.clipChildren = false
        // The margin is in pixels. A value of -200 overlaps neighbouring pages by 200 px, and
        // turning off clipChildren lets them draw outside their bounds.
        pager.pageMargin = -200
        pager.addOnPageChangeListener(this)

        childFragmentManager.addOnBackStackChangedListener(backStackListener)

        requireView().findViewById<TextView>(ViewIds.signInTextView)
            .setOnClickListener { onSignInClicked(navController, it) }

        // Passing true draws the pages in reverse order while the transformer is applied.
        pager.setPageTransformer(true, PageTransformer())
    }

    private fun updateSignInVisibility() {
        val signInTextView = requireView().findViewById<TextView>(ViewIds.signInTextView)
        // A back stack count of 0 gives VISIBLE, and a count of 1 or more gives GONE.
        val visibility = if (childFragmentManager.backStackEntryCount > 0) {
            View.GONE
        } else {
            View.VISIBLE
        }

        signInTextView.visibility = visibility
    }

    private fun onSignInClicked(navController: NavController, view: View) {
        // This guard skips a repeat tap once navigation has already left this destination, where
        // the action would not be found.
        if(navController.currentDestination?.id == R.id.onBoardingOneTouchSmartHomeLearnMoreFragment) {
            navController.navigate(R.id.action_onBoardingOneTouchSmartHomeLearnMoreFragment_to_signInFragment)
        }
    }

}
