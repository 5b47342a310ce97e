package co.valmera.app.ui.student.attendance

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.shared.batch.list.HomeListFragment
import co.valmera.app.ui.shared.batch.list.HomeRow

/** A student's attendance (a parent's child's): each marked class, newest first, present or absent. */
class StudentAttendanceFragment : HomeListFragment() {

    private lateinit var viewModel: StudentAttendanceViewModel

    override val emptyText: Int get() = R.string.home_lists_no_attendance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[StudentAttendanceViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.attendanceLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { records ->
                records.map {
                    HomeRow(
                        title = it.batchName.orEmpty(),
                        subtitle = listOfNotNull(it.date, it.studentName).joinToString(" · "),
                        value = getString(if (it.status == "PRESENT") R.string.home_lists_present else R.string.home_lists_absent)
                    )
                }
            }
        }
    }

    override fun loadData() {
        if (!::viewModel.isInitialized) return
        viewModel.fetchAttendance()
        super.loadData()
    }

    companion object {
        /** The tab name a parent's attendance notification opens a batch at. */
        const val TAG = "StudentAttendanceFragment"

        /** The tab name a student's attendance notification opens a batch at. */
        const val STUDENT_ATTENDANCE_REVAMP = "STUDENT_ATTENDANCE_REVAMP"
    }
}
