package co.valmera.app.ui.common.oldstore

import android.os.Bundle
import co.valmera.app.ui.common.store.CourseStoreFragment

/** The tutor's and the parent's old-store tab: the courses on sale, with their prices. */
class OldStoreFragment : CourseStoreFragment() {

    companion object {

        /** tabId, from a link, is the category to show; empty shows all. */
        fun newInstance(tabId: String) =
            OldStoreFragment().apply { arguments = Bundle().apply { putString(ARG_CATEGORY, tabId) } }
    }
}
