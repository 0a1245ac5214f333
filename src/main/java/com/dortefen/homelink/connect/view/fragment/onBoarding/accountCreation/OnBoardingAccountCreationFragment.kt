/*
 * Runs a three-page swipeable account-creation flow whose child screens are created once as fields
 * and served to a ViewPager by an inner adapter, with a tab row kept in step with the pager.
 * onCreateView logs an analytics event and inflates the shared layout. onViewCreated then wires
 * the pager, tabs, listener and transformer, all looked up through requireView(). When a different
 * page is selected, the child fragment manager's back stack is popped.
 */
package com.dortefen.homelink.connect.view.fragment.onBoarding.accountCreation

import accountcreation.AccountSetupFragment
import accountcreation.DeviceSelectionFragment
import accountcreation.PrivacyFragment
import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dortefen.homelink.connect.R
import com.google.android.material.tabs.TabLayout
import transformer.PageTransformer

class OnBoardingAccountCreationFragment : Fragment(), ViewPager.OnPageChangeListener {
    private val accountSetupFragment = AccountSetupFragment()
    private val privacyFragment = PrivacyFragment()
    private val deviceSelection = DeviceSelectionFragment()

    /**
     * Pages are added to the child fragment manager passed in, so they belong to this fragment;
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page and leaves the others
     * started.
     */
    inner class AccountCreationPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return 3
        }
        // Position 0, and any position other than 1 or 2, falls to the else branch: 1 gives
        // privacyFragment, 0 gives accountSetupFragment. The adapter calls this only when the
        // manager holds no fragment for that position.
        override fun getItem(position: Int): Fragment {
            return when (position) {
                1 -> privacyFragment
                2 -> deviceSelection
                else -> accountSetupFragment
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
            // popBackStack is asynchronous and removes only the top entry, so if two entries are
            // stacked, one is still there after the swipe.
            childFragmentManager.popBackStack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs each time the view is recreated, for example on return from the back stack, so one
        // fragment instance can send this event more than once.
        Analytics.track("newAccount")
        return inflater.inflate(R.layout.fragment_onboarding_universal, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.pager).setAdapter(AccountCreationPagerAdapter(childFragmentManager))
        // With three pages, a limit of 3 keeps every page attached, so swiping never tears down a
        // page's view.
        requireView().findViewById<ViewPager>(R.id.pager).setOffscreenPageLimit(3)
        requireView().findViewById<ViewPager>(R.id.pager).setClipChildren(false)
        requireView().findViewById<ViewPager>(R.id.pager).setPageMargin(resources.getDimensionPixelSize(R.dimen.page_margin))
        // Passing true rebuilds the tabs whenever the adapter's data set changes.
        requireView().findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager), true)
        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(this)
        // Reverse drawing order true draws earlier pages on top of later ones while the
        // transformer moves them.
        requireView().findViewById<ViewPager>(R.id.pager).setPageTransformer(true, PageTransformer())
    }

    companion object
}
