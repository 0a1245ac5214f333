/*
 * Shows a three-page swipeable landing carousel whose child screens are created once as fields and
 * served by an inner adapter, with a tab row following the pager. A sign-in text link leads out of
 * the carousel to the login screen through the navigation graph. onCreateView inflates the layout,
 * and onViewCreated then wires the pager, tabs, page listener, click handler and transformer
 * through requireView(). Selecting a page pops the child fragment manager's back stack.
 */
package com.dortefen.homelink.connect.view.fragment.onBoarding.landing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.dortefen.homelink.connect.R
import com.google.android.material.tabs.TabLayout
import app.onboarding.OnboardingConnectedFragment
import app.onboarding.OnboardingGetStartedFragment
import app.onboarding.OnboardingOneTouchFragment
import transformer.PageTransformer

class OnBoardingFragment : Fragment(), ViewPager.OnPageChangeListener {
    private val getStartedFragment = OnboardingGetStartedFragment()
    private val connectedFragment = OnboardingConnectedFragment()
    private val oneTouchFragment = OnboardingOneTouchFragment()

    /**
     * The child fragment manager owns the pages. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes
     * only the visible one, and the rest stop at started.
     */
    inner class LandingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return 3
        }
        // Any position besides 1 or 2 returns getStartedFragment; for example, 0 gives
        // getStartedFragment and 2 gives oneTouchFragment. Because the adapter asks only for
        // positions missing from the manager, the same field instances are reused.
        override fun getItem(position: Int): Fragment {
            return when (position) {
                1 -> connectedFragment
                2 -> oneTouchFragment
                else -> getStartedFragment
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Leave any nested screen of the previous page
        if (childFragmentManager.backStackEntryCount > 0)
            // This call is asynchronous and drops a single entry, so deeper stacks are only partly
            // unwound per page change.
            childFragmentManager.popBackStack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.pager).setAdapter(LandingPagerAdapter(childFragmentManager))
        // The limit equals the page count of 3, so all pages stay attached and none is rebuilt
        // while swiping.
        requireView().findViewById<ViewPager>(R.id.pager).setOffscreenPageLimit(3)
        // Disabling clipping lets a transformed page draw past the pager's bounds instead of being
        // cut at its edges.
        requireView().findViewById<ViewPager>(R.id.pager).setClipChildren(false)
        requireView().findViewById<ViewPager>(R.id.pager).setPageMargin(resources.getDimensionPixelSize(R.dimen.page_margin))
        // true makes the tabs refresh if the adapter's data set changes.
        requireView().findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager), true)
        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(this)
        requireView().findViewById<TextView>(R.id.signInTextView).setOnClickListener {
            // Only navigate while this screen is still the current destination
            findNavController().takeIf {
                // After the first tap has navigated away, the current destination no longer has
                // this action, and navigate would throw IllegalArgumentException. The check turns
                // a quick second tap into a no-op.
                it.currentDestination?.id == R.id.onBoardingFragment
            }?.navigate(R.id.action_onBoardingFragment_to_logInFragment)
        }
        // Reverse drawing order true puts earlier pages above later ones during the transformer's
        // animation.
        requireView().findViewById<ViewPager>(R.id.pager).setPageTransformer(true, PageTransformer())
    }

    companion object
}
