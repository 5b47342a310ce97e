/*
 * Turns the user's classes into day headers followed by class rows, and runs the tutor's add-class
 * flow. onFabClick fetches batch choices; on success a dialog opens, and its add button calls
 * addClass, whose result becomes a toast. The batch choices and the add result are one-shot: the
 * observer clears each to null once handled, so a recreated view does not replay the dialog or
 * toast.
 */
package co.valmera.app.ui.tutor.home.timetable.list

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.shared.batch.list.HomeBatch
import co.valmera.app.ui.shared.batch.list.HomeClass
import co.valmera.app.ui.shared.batch.list.HomeListFragment
import co.valmera.app.ui.shared.batch.list.HomeRow
import java.text.DateFormatSymbols

/**
 * The Timetable tab of the homes: the signed-in user's weekly classes (a tutor's, a student's, a
 * parent's child's), grouped by day from Monday. A tutor adds a class with the home's add button.
 */
class TimeTableFragment : HomeListFragment() {

    /** What the timetable tab asks of the tutor's and the parent's home. */
    interface Listener

    /** What the timetable tab asks of the student's home. */
    interface Callback

    private lateinit var viewModel: TimeTableViewModel

    override val emptyText: Int get() = R.string.home_lists_no_classes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[TimeTableViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.classesLiveData.observe(viewLifecycleOwner) { resource -> render(resource) { dayRows(it) } }
        viewModel.batchChoicesLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                // An empty list still reaches showAddClassDialog, which handles it.
                ResourceStatus.SUCCESS -> showAddClassDialog(resource.data.orEmpty())
                ResourceStatus.ERROR -> showToast(errorMessage(resource.error))
                else -> return@observe
            }
            // Clearing calls this observer again with null, which returns through the else branch.
            viewModel.batchChoicesLiveData.value = null
        }
        viewModel.addClassLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                ResourceStatus.SUCCESS -> showToast(R.string.home_lists_class_added)
                ResourceStatus.ERROR -> showToast(errorMessage(resource.error))
                else -> return@observe
            }
            viewModel.addClassLiveData.value = null
        }
    }

    override fun loadData() {
        if (!::viewModel.isInitialized) return
        viewModel.fetchTimeTable()
        super.loadData()
    }

    /** Fetches the timetable again once it has been shown. */
    fun refreshData() {
        // Before the first load this does nothing; loadData owns the first fetch.
        if (isDataLoaded()) viewModel.fetchTimeTable()
    }

    /** Same as refreshData, for the student's home. */
    fun fetchTimeTable() = refreshData()

    /** Back to the top of the week. */
    fun resetView() = scrollToTop()

    /** The home's add button: a tutor adds a weekly class to one of his batches. */
    fun onFabClick() {
        // The answer arrives through the batchChoicesLiveData observer, not here.
        viewModel.fetchBatchChoices()
    }

    private fun dayRows(classes: List<HomeClass>): List<HomeRow> {
        val rows = ArrayList<HomeRow>()
        // groupBy keeps the order in which keys first appear, so after sorting the days come out
        // ascending. Classes on days 3 and 1 give a Monday header before a Wednesday one.
        classes.sortedWith(compareBy({ it.weekday }, { it.startTime })).groupBy { it.weekday }.forEach { (day, dayClasses) ->
            rows.add(HomeRow(title = dayName(day), header = true))
            dayClasses.forEach {
                rows.add(
                    HomeRow(
                        title = it.batchName.orEmpty(),
                        subtitle = it.topic,
                        value = getString(R.string.home_lists_class_time, it.startTime, it.endTime)
                    )
                )
            }
        }
        return rows
    }

    /** An ISO weekday (Monday 1 to Sunday 7) in the device's language. */
    private fun dayName(isoDay: Int): String = DateFormatSymbols.getInstance().weekdays[isoDay % 7 + 1]

    private fun showAddClassDialog(batches: List<HomeBatch>) {
        // With no batches there is nothing to pick, so a toast replaces the dialog.
        if (batches.isEmpty()) {
            showToast(R.string.home_lists_add_batch_first)
            return
        }
        val context = requireContext()
        val batchPicker = Spinner(context).apply {
            // Names are listed in the same order as batches, so selectedItemPosition indexes
            // batches directly when adding.
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, batches.map { it.name.orEmpty() })
        }
        val dayPicker = Spinner(context).apply {
            // dayName maps ISO n to n % 7 + 1, which is DateFormatSymbols' Calendar index: Monday
            // 1 gives 2 and Sunday 7 gives 1. Spinner position 0 is therefore Monday, and position
            // + 1 is the ISO day sent to addClass.
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, (1..7).map { dayName(it) })
        }
        // Times are sent as typed, only trimmed; their format is not checked here.
        val start = EditText(context).apply { setHint(R.string.home_lists_class_start) }
        val end = EditText(context).apply { setHint(R.string.home_lists_class_end) }
        val topic = EditText(context).apply { setHint(R.string.home_lists_class_topic) }
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels.
            setPadding(48, 16, 48, 0)
            listOf(batchPicker, dayPicker, start, end, topic).forEach { addView(it) }
        }
        // The selections and texts are read when the add button is pressed, not when the dialog
        // opens.
        AlertDialog.Builder(context)
            .setTitle(R.string.home_lists_add_class)
            .setView(form)
            .setPositiveButton(R.string.home_lists_add) { _, _ ->
                viewModel.addClass(
                    batches[batchPicker.selectedItemPosition].code,
                    dayPicker.selectedItemPosition + 1,
                    start.text.toString().trim(),
                    end.text.toString().trim(),
                    topic.text.toString().trim()
                )
            }
            .setNegativeButton(R.string.home_lists_cancel, null)
            .show()
    }

    companion object {
        fun newInstance() = TimeTableFragment()
    }
}
