/*
 * Presents a three-page swipeable smart-home setup flow whose child screens are created once as
 * fields and handed to a ViewPager by an inner adapter, with a tab row kept in step. onCreateView
 * records an analytics event and inflates the shared universal layout. onViewCreated then
 * configures the pager, tabs, listener and transformer through requireView(). When the selected
 * page changes, the top entry of the child fragment manager's back stack is popped.
 */
package com.dortefen.homelink.connect.view.fragment.onBoarding.smartHome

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
import smarthome.SmartHomeDevicesFragment
import smarthome.SmartHomeRoomsFragment
import smarthome.SmartHomeSetupFragment
import transformer.PageTransformer

class OnBoardingSmartHomeFragment : Fragment(), ViewPager.OnPageChangeListener {
    private val setupFragment = SmartHomeSetupFragment()
    private val devicesFragment = SmartHomeDevicesFragment()
    private val roomsFragment = SmartHomeRoomsFragment()

    /**
     * Pages live in the child fragment manager given here. Only the current one is resumed,
     * because of BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
     */
    inner class SmartHomePagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return 3
        }

        // Positions other than 1 and 2 land on setupFragment, so 0 returns setupFragment and 1
        // returns devicesFragment. It is called only when no fragment for the position already
        // exists in the manager.
        override fun getItem(position: Int): Fragment {
            return when (position) {
                1 -> devicesFragment
                2 -> roomsFragment
                else -> setupFragment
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
            // The pop is queued asynchronously and takes off just one entry.
            childFragmentManager.popBackStack()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The event fires on every view creation, including a return from the back stack, not once
        // per fragment instance.
        Analytics.track("smartHome")
        return inflater.inflate(R.layout.fragment_onboarding_universal, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.pager)
            .setAdapter(SmartHomePagerAdapter(childFragmentManager))
        // Three pages with a limit of 3 means every page stays attached the whole time.
        requireView().findViewById<ViewPager>(R.id.pager).setOffscreenPageLimit(3)
        // Unclipped children let the transformer draw a page outside its slot without it being cut
        // off.
        requireView().findViewById<ViewPager>(R.id.pager).setClipChildren(false)
        requireView().findViewById<ViewPager>(R.id.pager)
            .setPageMargin(resources.getDimensionPixelSize(R.dimen.page_margin))
        // The true flag refreshes the tabs when the adapter's data set changes.
        requireView().findViewById<TabLayout>(R.id.tabDots)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager), true)
        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(this)
        // With reverse drawing order true, earlier pages are drawn over later ones as the
        // transformer animates them.
        requireView().findViewById<ViewPager>(R.id.pager).setPageTransformer(true, PageTransformer())
    }

    companion object
}
