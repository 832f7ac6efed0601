/*
 * Serves pager pages from a fragment list given after construction through setFragments. The page
 * count is the list size, so the pager shows nothing until a list is set.
 */
package net.galnoren.android.tweecha2

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class FragmentListPagerAdapter(private val fragmentManager: FragmentManager, private val pageCount: Int, private val behavior: Int) : FragmentStatePagerAdapter(fragmentManager) {
    private var fragments = ArrayList<Fragment?>()

    /**
     * Returns null while the list is empty. Otherwise the position indexes straight into the list.
     */
    override fun getItem(position: Int): Fragment? {
        if (fragments.size == 0) {
            return null
        }

        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list change the
     * pages. The adapter does not notify the pager by itself.
     */
    fun setFragments(fragmentList: ArrayList<Fragment?>) {
        fragments = fragmentList
    }
}
