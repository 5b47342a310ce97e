package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import co.valmera.app.data.model.base.NameId

/** The all-filters screen as its presenter sees it. */
interface FilterView {

    fun showErrorMessage(message: String?)

    /** A page of options; reset when it is the first page. */
    fun showFilters(reset: Boolean, list: ArrayList<NameId>)

    fun showRefreshing()

    fun hideRefreshing()
}
