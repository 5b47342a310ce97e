package co.valmera.app.ui.common.store

import android.os.Bundle

/** The homes' Store tab: the courses on sale, with their prices. */
class StoreFragment : CourseStoreFragment() {

    companion object {

        /**
         * The tutor's store tab; tabId, from a link, is the category to show (empty for all). The
         * tab's query and whether the store is the first tab are not needed for the list.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(query: String?, tabId: String?, isNotFirstTab: Boolean) =
            StoreFragment().apply { arguments = Bundle().apply { putString(ARG_CATEGORY, tabId) } }

        /** The parent's store tab: all categories. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(query: String?, isNotFirstTab: Boolean) = StoreFragment()

        /** The student's old-store tab: all categories. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(query: String?) = StoreFragment()
    }
}
