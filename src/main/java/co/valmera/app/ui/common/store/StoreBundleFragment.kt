package co.valmera.app.ui.common.store

/** The student's Store tab: the courses and course bundles on sale, with their prices. */
class StoreBundleFragment : CourseStoreFragment() {

    companion object {

        /** The tab's query and whether the store is the first tab are not needed for the list. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(query: String?, isNotFirstTab: Boolean) = StoreBundleFragment()
    }
}
