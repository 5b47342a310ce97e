/*
 * Adds one class to a batch's timetable on the weekdays ticked. onCreate builds a checkbox per
 * AppConstants.WeekDay, named from R.array.batch_timing_days by the same index, and ticks the day
 * it was opened on. Save checks for at least one day, times in 24-hour "HH:mm" and an end after
 * the start, then calls addTimings. The save LiveData drives the loader. On success the ticked
 * days go back as an ArrayList of DayV2 under "PARAM_DAYS" with RESULT_OK.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants

/**
 * Adds a class to a batch's timetable on the weekdays ticked (the day it was opened from first),
 * with its start and end time ("HH:mm") and topic. Returns the days saved as "PARAM_DAYS".
 */
class EditBatchTimingActivity : BaseActivity() {

    private lateinit var viewModel: BatchTimingViewModel
    /**
     * Kept in WeekDay order, each day paired with its box.
     */
    private val dayBoxes = ArrayList<Pair<DayV2, CheckBox>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_batch_timing)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.batch_timing_add)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[BatchTimingViewModel::class.java]
        val batchCode = intent.getStringExtra(PARAM_BATCH_CODE)
        // Monday is ticked when no day was passed.
        val openedOn = intent.getIntExtra(PARAM_DAY, AppConstants.WeekDay.MONDAY.dayNumber)

        val names = resources.getStringArray(R.array.batch_timing_days)
        val daysLayout = findViewById<LinearLayout>(R.id.ll_days)
        // The name array must have at least as many entries as WeekDay has values, or names[index]
        // throws.
        AppConstants.WeekDay.values().forEachIndexed { index, weekDay ->
            val box = CheckBox(this).apply {
                text = names[index]
                isChecked = weekDay.dayNumber == openedOn
            }
            daysLayout.addView(box)
            dayBoxes.add(DayV2(names[index], weekDay.dayNumber) to box)
        }

        val start = findViewById<EditText>(R.id.et_start_time)
        val end = findViewById<EditText>(R.id.et_end_time)
        val topic = findViewById<EditText>(R.id.et_topic)
        findViewById<Button>(R.id.btn_save_timing).setOnClickListener {
            // Read at the click, so only boxes ticked at that moment count.
            val days = dayBoxes.filter { it.second.isChecked }.map { it.first }
            val from = start.text.toString().trim()
            val to = end.text.toString().trim()
            when {
                days.isEmpty() -> showToast(R.string.batch_timing_pick_day)
                // Two-digit hours are required: "09:30" passes, "9:30" and "24:00" do not.
                !from.matches(TIME) || !to.matches(TIME) -> showToast(R.string.batch_timing_bad_time)
                // Fixed-width "HH:mm" strings order as times, so "09:30" < "10:00"; an equal start
                // and end is refused.
                from >= to -> showToast(R.string.batch_timing_end_after_start)
                else -> viewModel.addTimings(batchCode, days.map { it.dayNumber }, from, to, topic.text.toString().trim())
            }
        }
        viewModel.saveLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The days are read again from the boxes when the answer arrives, not taken
                    // from what was sent.
                    val saved = ArrayList(dayBoxes.filter { it.second.isChecked }.map { it.first })
                    setResult(Activity.RESULT_OK, Intent().putExtra("PARAM_DAYS", saved))
                    finish()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    showErrorMessage(resource.error?.localizedMessage)
                }
            }
        }
    }

    /**
     * Leaving by the up button sets no result, so the host sees a cancel.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        const val PARAM_DAY = "PARAM_DAY"
        /**
         * Hours 00–23, minutes 00–59.
         */
        private val TIME = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")
    }
}
