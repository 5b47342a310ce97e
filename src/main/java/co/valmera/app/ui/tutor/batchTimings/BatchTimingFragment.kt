/*
 * Shows one weekday's classes of a batch, taking the day, batch code and edit flag from its
 * arguments. The timings LiveData feeds the list: loading shows the spinner, success replaces the
 * rows and toggles the empty text, and an error shows a toast. Data is requested on resume until
 * the base reports it loaded. With edit permission the add button hands an edit intent to the
 * host's Listener, and each row opens a delete confirmation. A delete's answer arrives on the same
 * LiveData, so the list redraws from it.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.shared.batch.list.HomeRow
import co.valmera.app.ui.shared.batch.list.HomeRowAdapter
import co.valmera.app.ui.tutor.batchdetails.BatchTiming

/**
 * One weekday's classes of a batch. With edit permission the tutor adds classes (the edit screen
 * is started by the host, which reloads the days it saved) or taps a class to take it off.
 */
class BatchTimingFragment : BaseFragment() {

    /** What the day page asks of its screen. */
    interface Listener {
        /** Starts the edit screen for a result. */
        fun LaunchIntent(intent: Intent)
    }

    /**
     * Created in onCreate, so loadData skips the request until it exists.
     */
    private lateinit var viewModel: BatchTimingViewModel
    /**
     * Made with the fragment, so it outlives the view and keeps its rows.
     */
    private val adapter = HomeRowAdapter()
    /**
     * Null when the host activity does not implement Listener; the add button then does nothing.
     */
    private var listener: Listener? = null

    /**
     * These read the arguments on each access; requireArguments throws if the page was not made by
     * newInstance.
     */
    private val dayNumber get() = requireArguments().getInt(ARG_DAY)
    private val batchCode get() = requireArguments().getString(ARG_BATCH_CODE)
    private val hasEditPerm get() = requireArguments().getBoolean(ARG_EDIT)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the activity is checked, not a parent fragment.
        listener = context as? Listener
    }

    override fun onDetach() {
        // Cleared so that no edit intent is sent to a detached host.
        listener = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[BatchTimingViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_batch_timing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.rv_timings).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        val progress = view.findViewById<ProgressBar>(R.id.pb_timings)
        val empty = view.findViewById<TextView>(R.id.tv_no_timings)
        view.findViewById<Button>(R.id.btn_add_timing).apply {
            // Hidden without edit permission.
            visibility = if (hasEditPerm) View.VISIBLE else View.GONE
            setOnClickListener { openEdit() }
        }
        viewModel.timingsLiveData.observe(viewLifecycleOwner) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // Null data counts as no classes, so the empty text shows.
                    val timings = resource.data.orEmpty()
                    adapter.submit(timings.map { row(it) })
                    empty.visibility = if (timings.isEmpty()) View.VISIBLE else View.GONE
                }
                // On error the previous rows stay; the message comes from RetrofitException when
                // there is an error, else the screen's own text.
                ResourceStatus.ERROR -> showToast(
                    resource.error?.let { RetrofitException.from(it).errorMessage } ?: getString(R.string.batch_timing_error)
                )
                else -> {}
            }
        }
    }

    /**
     * Title is start and end time; a null or empty topic gives no subtitle; rows tap only with
     * edit permission.
     */
    private fun row(timing: BatchTiming) = HomeRow(
        title = getString(R.string.batch_timing_time, timing.startTime, timing.endTime),
        subtitle = timing.topic?.takeIf { it.isNotEmpty() },
        onClick = if (hasEditPerm) ({ confirmDelete(timing) }) else null
    )

    private fun confirmDelete(timing: BatchTiming) {
        ConfirmDialog(
            requireContext(), 1, R.drawable.ic_alert_dialog, getString(R.string.batch_timing_delete_title),
            getString(R.string.batch_timing_time, timing.startTime, timing.endTime), getString(R.string.batch_timing_delete),
            object : ConfirmDialog.ConfirmDialogListener {
                // The answer replaces this day's list through timingsLiveData.
                override fun onPositiveClick(requestCode: Int) = viewModel.deleteTiming(timing)

                override fun onNegativeClick(requestCode: Int) {}
            },
            true, getString(R.string.cancel)
        ).show()
    }

    /**
     * The day goes along so the edit screen ticks it first.
     */
    private fun openEdit() {
        val intent = Intent(requireContext(), EditBatchTimingActivity::class.java)
            .putExtra(EditBatchTimingActivity.PARAM_BATCH_CODE, batchCode)
            .putExtra(EditBatchTimingActivity.PARAM_DAY, dayNumber)
        // The host starts it for a result and reloads the saved days.
        listener?.LaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Once the base reports the data loaded, coming back does not ask again.
        if (!isDataLoaded()) loadData()
    }

    override fun loadData() {
        // Guards against a call before onCreate.
        if (!::viewModel.isInitialized) return
        viewModel.loadTimings(batchCode, dayNumber)
        super.loadData()
    }

    companion object {
        private const val ARG_DAY = "ARG_DAY"
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        private const val ARG_EDIT = "ARG_EDIT"

        /** One day's page; the batch's other details are not shown by it. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            dayNumber: Int,
            batchId: Int,
            courseId: Int,
            batchCode: String,
            batchName: String,
            batchOwnerId: Int,
            hasEditPerm: Boolean,
            batchOwnerName: String,
            batchOwnerUid: Int
        ) = BatchTimingFragment().apply {
            // Only the day, batch code and edit flag are stored, as these are all the page reads.
            arguments = Bundle().apply {
                putInt(ARG_DAY, dayNumber)
                putString(ARG_BATCH_CODE, batchCode)
                putBoolean(ARG_EDIT, hasEditPerm)
            }
        }
    }
}
