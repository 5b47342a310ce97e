package co.valmera.app.ui.tutor.batchdetails.students

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.shared.batch.list.HomeListFragment
import co.valmera.app.ui.shared.batch.list.HomeRow
import co.valmera.app.utils.AppConstants

/**
 * The students of a batch (or of an online course): those in it, or, with the REQUESTED filter,
 * those asking to join, whom a tutor can take in all at once. The host's search narrows the list.
 */
class StudentsFragment : HomeListFragment() {

    /** What the students list asks of a batch or course page. */
    interface Listener {
        fun setSelectionMode(enabled: Boolean)

        fun onStudentsLoaded()

        fun isOnlineCourse(): Boolean

        fun refreshStudents()

        fun closeActivity()

        fun showAddStudentButton(show: Boolean)

        fun onStudentCountChanged(count: Int)
    }

    /** What the join-requests list asks of its screen. */
    interface StudentsFragmentListener {
        /** Whether the batch is a premium one. */
        fun isPremium(): Boolean

        fun setAcceptAllVisible(visibility: Boolean)

        fun updateJoinRequestCount(joinRequestCount: Int)

        /** Every request was taken in. */
        fun onRequestsCleared()
    }

    private lateinit var viewModel: StudentsViewModel
    private var listener: Listener? = null
    private var requestsListener: StudentsFragmentListener? = null
    private var filterType: String? = null

    /** The list's search; null until the fragment is created. */
    val presenter: StudentsViewModel?
        get() = if (::viewModel.isInitialized) viewModel else null

    private val batchCode: String? get() = arguments?.getString(ARG_BATCH_CODE)
    private val courseId: Int? get() = arguments?.getInt(ARG_COURSE_ID, -1)?.takeIf { batchCode == null && it != -1 }
    private val isTutor: Boolean get() = arguments?.getBoolean(ARG_IS_TUTOR) == true

    override val emptyText: Int
        get() = if (filterType == AppConstants.StudentStatus.REQUESTED.value) R.string.home_lists_no_requests else R.string.home_lists_no_students

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
        requestsListener = context as? StudentsFragmentListener
    }

    override fun onDetach() {
        listener = null
        requestsListener = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filterType = arguments?.getString(ARG_FILTER_TYPE) ?: AppConstants.StudentStatus.CURRENT.value
        viewModel = ViewModelProvider(this, viewModelFactory)[StudentsViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listener?.setSelectionMode(arguments?.getBoolean(ARG_SELECTION_MODE) == true)
        viewModel.studentsLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { students -> students.map { HomeRow(title = it.name.orEmpty(), subtitle = it.mobile) } }
            if (resource.status == ResourceStatus.SUCCESS) onStudentsShown(resource.data.orEmpty().size)
        }
        viewModel.acceptAllLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                ResourceStatus.SUCCESS -> (resource.data?.accepted ?: 0).let {
                    showToast(resources.getQuantityString(R.plurals.home_lists_requests_accepted, it, it))
                }
                ResourceStatus.ERROR -> showToast(errorMessage(resource.error))
                else -> return@observe
            }
            viewModel.acceptAllLiveData.value = null
        }
    }

    override fun loadData() {
        if (!::viewModel.isInitialized) return
        loadStudents(true, filterType)
        super.loadData()
    }

    /** Loads the list with the search set on the presenter; refresh is always a fresh first load here. */
    @Suppress("UNUSED_PARAMETER")
    fun loadStudents(refresh: Boolean, filterType: String?) {
        this.filterType = filterType ?: AppConstants.StudentStatus.CURRENT.value
        viewModel.loadStudents(batchCode, courseId, this.filterType)
    }

    /** Takes every join request into the batch, then shows the (now empty) requests again. */
    fun acceptAllRequests() {
        viewModel.acceptAllRequests(batchCode, courseId) {
            requestsListener?.onRequestsCleared()
            loadStudents(true, filterType)
        }
    }

    private fun onStudentsShown(count: Int) {
        listener?.onStudentsLoaded()
        listener?.onStudentCountChanged(count)
        if (filterType == AppConstants.StudentStatus.REQUESTED.value) {
            if (arguments?.getBoolean(ARG_SHOW_REQUEST_COUNT, true) == true) requestsListener?.updateJoinRequestCount(count)
            requestsListener?.setAcceptAllVisible(isTutor && count > 0)
        }
    }

    companion object {
        /** The batch page's tab of its students, as a notification names it. */
        const val TAB_NAME = "STUDENTS"

        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        private const val ARG_COURSE_ID = "ARG_COURSE_ID"
        private const val ARG_FILTER_TYPE = "ARG_FILTER_TYPE"
        private const val ARG_IS_TUTOR = "ARG_IS_TUTOR"
        private const val ARG_SELECTION_MODE = "ARG_SELECTION_MODE"
        private const val ARG_SHOW_REQUEST_COUNT = "ARG_SHOW_REQUEST_COUNT"

        /**
         * A batch's students. filterType is a StudentStatus value; isTutor lets the tutor take
         * requests in; isSelectionMode is told to a batch page; showRequestCount reports the
         * requests' count to the screen. The batch's other details are not shown by the list.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            shareMessage: String?,
            batchCode: String?,
            batchName: String?,
            batchId: Int,
            batchOwnerId: Int,
            isOnlineBatch: Boolean,
            filterType: String?,
            coownerSettings: Parcelable?,
            isTutor: Boolean,
            isSelectionMode: Boolean,
            showRequestCount: Boolean
        ) = StudentsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BATCH_CODE, batchCode)
                putString(ARG_FILTER_TYPE, filterType)
                putBoolean(ARG_IS_TUTOR, isTutor)
                putBoolean(ARG_SELECTION_MODE, isSelectionMode)
                putBoolean(ARG_SHOW_REQUEST_COUNT, showRequestCount)
            }
        }

        /** An online course's students; the arguments are as for a batch. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            isOnlineCourse: Boolean,
            courseId: Int,
            filterType: String?,
            coownerSettings: Parcelable?,
            isTutor: Boolean,
            isSelectionMode: Boolean
        ) = StudentsFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_COURSE_ID, courseId)
                putString(ARG_FILTER_TYPE, filterType)
                putBoolean(ARG_IS_TUTOR, isTutor)
                putBoolean(ARG_SELECTION_MODE, isSelectionMode)
            }
        }
    }
}
