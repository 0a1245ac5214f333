/*
 * Builds three ProgramOpenerFragment pages once, at construction, and hands them to the pager by
 * position. Each page gets its index, the device address and the login state through its
 * arguments. addPage fills the fragments and titles lists in step, so one index gives both a page
 * and its title, and getCount follows their size.
 */
package views

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.mirror.setup.ProgramOpenerFragment

// Only the page shown is resumed; the others stay at most started.
class DevicePagerAdapter(fm: FragmentManager, deviceAddress: String, loggedIn: Boolean) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * fragments and titles are parallel lists: addPage is the only place that appends to them,
     * which keeps their indices matched.
     */
    private val fragments: MutableList<Fragment> = ArrayList()
    private val titles: MutableList<String> = ArrayList()

    private fun addPage(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    init {
        // The range is inclusive, so three pages are made, with BUTTON_NUMBER values 0, 1 and 2.
        for (i in 0..2) {
            val passToFragment = Bundle()
            passToFragment.putInt("BUTTON_NUMBER", i)
            passToFragment.putString("DEVICE_ADDRESS", deviceAddress)
            passToFragment.putBoolean("LOGGED_IN", loggedIn)
            val fragment = ProgramOpenerFragment()
            fragment.arguments = passToFragment
            // The title repeats the same symbol i + 1 times, separated by spaces; for example, i =
            // 1 gives two symbols.
            val title = when (i){
                0 -> "\u2b24"
                1 -> "\u2b24 \u2b24"
                else -> "\u2b24 \u2b24 \u2b24"
            }
            addPage(fragment, title)
        }
    }
}
