package co.valmera.app.ui.common.homecards

import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.ui.common.store.CourseStoreFragment

/**
 * The student's Home (and Grow) tab: the courses on sale, with their prices. Pulling the list
 * down also asks the home to refresh its course card.
 */
class E78UpdateStoreFragment : CourseStoreFragment() {

    override fun onRefresh() {
        super.onRefresh()
        (activity as? HomeCardsListener)?.onRefreshRequested()
    }

    companion object {

        /** The tab's query, subscription block, flag and screen are not needed for the list. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(query: String?, subscription: FixedModel?, isFromDeeplink: Boolean, screen: String?) =
            E78UpdateStoreFragment()
    }
}
