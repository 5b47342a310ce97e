package co.valmera.app.ui.common.profile.reports

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.common.home.HomeTabListFragment
import co.valmera.app.ui.common.home.HomeTabRow

/**
 * The profile's Reports page: the user's figures, such as the tutor's courses on sale and
 * material, or the courses a student (or a parent's child) bought.
 */
class ReportsFragment : HomeTabListFragment() {

    /** What the reports page asks of the tutor's home. */
    interface Listener {
        /** Turns swiping between the profile's pages off while the reports scroll, and on again after. */
        fun setChildSwipeEnabled(setEnabled: Boolean)
    }

    override val emptyText: Int get() = R.string.home_tabs_no_reports

    override fun fetch() = viewModel.fetchReports()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.reportsLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { reports -> reports.map { HomeTabRow(title = it.title.orEmpty(), value = it.value) } }
        }
        listView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                (activity as? Listener)?.setChildSwipeEnabled(newState == RecyclerView.SCROLL_STATE_IDLE)
            }
        })
    }

    override fun onPause() {
        (activity as? Listener)?.setChildSwipeEnabled(true)
        super.onPause()
    }
}
