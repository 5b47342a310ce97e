package co.valmera.app.ui.tutor.batch.tabs

import co.valmera.app.ui.base.BaseFragment

/** A batch page's tab that shows live content, and asks its screen whether it is the tab on view. */
abstract class BatchTabFragment : BaseFragment() {

    interface Listener {
        fun isLiveTabSelected(): Boolean
    }
}
