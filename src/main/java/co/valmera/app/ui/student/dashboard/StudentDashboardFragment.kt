package co.valmera.app.ui.student.dashboard

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.shared.batch.list.HomeListFragment
import co.valmera.app.ui.shared.batch.list.HomeRow

/**
 * The Reports tab of the student's and the parent's home: the student's (the child's) counts of
 * batches, weekly classes, and classes attended and missed.
 */
class StudentDashboardFragment : HomeListFragment() {

    private lateinit var viewModel: StudentDashboardViewModel

    override val emptyText: Int get() = R.string.home_lists_no_counts

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[StudentDashboardViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.dashboardLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) {
                listOf(
                    HomeRow(getString(R.string.home_lists_count_batches), value = it.batches.toString()),
                    HomeRow(getString(R.string.home_lists_count_classes_per_week), value = it.classesPerWeek.toString()),
                    HomeRow(getString(R.string.home_lists_count_present), value = it.present.toString()),
                    HomeRow(getString(R.string.home_lists_count_absent), value = it.absent.toString())
                )
            }
        }
    }

    override fun loadData() {
        if (!::viewModel.isInitialized) return
        viewModel.fetchDashboard()
        super.loadData()
    }

    /** The student's home moved to this tab: the counts are fetched again. */
    fun refreshDashboard() = loadData()

    /** The parent's home moved to this tab: the counts are fetched again. */
    fun onTabSelected() = loadData()

    companion object {
        /** For the parent's home. */
        fun newInstance() = StudentDashboardFragment()

        /** For the student's home. */
        fun getInstance() = StudentDashboardFragment()
    }
}
