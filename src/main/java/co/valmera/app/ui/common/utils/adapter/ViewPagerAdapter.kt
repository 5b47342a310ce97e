package co.valmera.app.ui.common.utils.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * A pager of titled fragments, added in page order. FragmentPagerAdapter tags each page's
 * fragment "android:switcher:<pager id>:<position>", so after a restart findFragment gives back
 * the fragment the FragmentManager restored for a position, to reuse instead of a new one.
 */
open class ViewPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String?>()

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles.getOrNull(position)

    /**
     * Adds a page at the end; the title (a tab's screen name or label) is how the page is found
     * again. A null fragment adds no page.
     */
    fun addFragment(fragment: Fragment?, title: String?) {
        if (fragment == null) return
        fragments.add(fragment)
        titles.add(title)
        notifyDataSetChanged()
    }

    fun add(fragment: Fragment?, title: String?) = addFragment(fragment, title)

    /** The page with this title (ignoring case), or -1 when there is none. */
    fun getPageIndex(title: String?): Int =
        if (title == null) -1 else titles.indexOfFirst { it.equals(title, ignoreCase = true) }

    /**
     * The position of the page with this title; for a title not added yet, the position it will
     * get when added next. Callers use it before adding, to find a restored fragment for the page.
     */
    fun getPosition(title: String?): Int = getPageIndex(title).takeIf { it >= 0 } ?: fragments.size

    fun positionOf(title: String?): Int = getPosition(title)

    fun getPositionForTitle(title: String?): Int = getPosition(title)

    fun findTabIndex(title: String?): Int = getPosition(title)

    /** The titles in page order. */
    fun getTitles(): List<String?> = titles.toList()

    companion object {
        /** The tag FragmentPagerAdapter gives the fragment of a position in a pager. */
        @JvmStatic
        fun tagFor(viewPagerId: Int, position: Int): String = "android:switcher:$viewPagerId:$position"

        /** The fragment the FragmentManager holds for that pager position, or null (also for a negative position). */
        @JvmStatic
        fun findFragment(fragmentManager: FragmentManager, viewPagerId: Int, position: Int): Fragment? =
            if (position < 0) null else fragmentManager.findFragmentByTag(tagFor(viewPagerId, position))
    }
}
