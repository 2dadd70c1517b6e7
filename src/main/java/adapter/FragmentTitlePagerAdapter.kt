/*
 * Supplies a fixed list of fragments to a pager, one page per list entry, with an optional title
 * for each page looked up by the same position.
 */
package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentTitlePagerAdapter(
    fm: FragmentManager,
    private val titles: List<String>?,
    private val fragments: List<Fragment>
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * Returning POSITION_NONE for every object makes the pager treat each page as gone on
     * notifyDataSetChanged, so it asks getItem again.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    /**
     * A null titles list gives a null title; otherwise titles needs at least as many entries as
     * fragments, or the lookup throws.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return titles?.get(position)
    }
}
