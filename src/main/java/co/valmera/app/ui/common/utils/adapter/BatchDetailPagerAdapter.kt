package co.valmera.app.ui.common.utils.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** The titled fragment pager of the home screens and batch pages (see ViewPagerAdapter). */
class BatchDetailPagerAdapter(fragmentManager: FragmentManager) : ViewPagerAdapter(fragmentManager) {

    companion object {
        /** The fragment the FragmentManager holds for that pager position, or null. */
        @JvmStatic
        fun findFragment(fragmentManager: FragmentManager, viewPagerId: Int, position: Int): Fragment? =
            ViewPagerAdapter.findFragment(fragmentManager, viewPagerId, position)
    }
}
