/*
 * Shows a batch's timings as seven day tabs, Monday first, each backed by a BatchTimingFragment.
 * onCreate reads the batch extras from the launching intent and finishes with a toast when
 * required ones are absent; otherwise setupViewPager builds the pager, reusing fragments the
 * fragment manager restored, and selects today's tab. Fragments load their data only when their
 * page is selected, plus once for the page shown first. Fragments start other screens through
 * LaunchIntent, and onActivityResult reloads every day reported back, then selects the first of
 * them.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.utils.adapter.BatchDetailPagerAdapter
import co.valmera.app.utils.AppConstants
import kotlinx.android.synthetic.main.activity_batch_timing.*

class BatchTimingActivity : BaseActivity(), BatchTimingFragment.Listener{
    var pagerAdapter: BatchDetailPagerAdapter? = null
    var hasEditPerm: Boolean = false
    lateinit var batchCode: String
    lateinit var batchName: String
    // The -1 defaults here stand for an extra that was not supplied.
    var batchId = -1
    var batchOwnerId = -1
    var batchOwnerUid = -1
    var batchOwnerName = ""
    var courseId = -1
    // When true, onCreate skips the owner, course and permission extras, so those fields keep
    // their defaults.
    var isStudent: Boolean = false

    // Built lazily because string resources need an attached context
    val days by lazy {
        arrayListOf(
            DayV2(getString(R.string.monday), AppConstants.WeekDay.MONDAY.dayNumber),
            DayV2(getString(R.string.tuesday), AppConstants.WeekDay.TUESDAY.dayNumber),
            DayV2(getString(R.string.wednesday), AppConstants.WeekDay.WEDNESDAY.dayNumber),
            DayV2(getString(R.string.thursday), AppConstants.WeekDay.THURSDAY.dayNumber),
            DayV2(getString(R.string.friday), AppConstants.WeekDay.FRIDAY.dayNumber),
            DayV2(getString(R.string.saturday), AppConstants.WeekDay.SATURDAY.dayNumber),
            DayV2(getString(R.string.sunday), AppConstants.WeekDay.SUNDAY.dayNumber)
        )
    }


    fun setupViewPager() {
        pagerAdapter = BatchDetailPagerAdapter(supportFragmentManager)
        // List order is tab order, which the weekday mapping below relies on: Monday is position
        // 0, Sunday position 6.
        for (day in days) {
            // Reuse a fragment already restored by the fragment manager, if any
            val existingFragment = BatchDetailPagerAdapter.findFragment(
                supportFragmentManager,
                viewPager.id,
                pagerAdapter!!.positionOf(day.dayText)
            ) as BatchTimingFragment?
            val fragmentToAdd = existingFragment ?: BatchTimingFragment.newInstance(day.dayNumber, batchId, courseId, batchCode, batchName, batchOwnerId, hasEditPerm, batchOwnerName, batchOwnerUid)
            pagerAdapter!!.addFragment(fragmentToAdd, day.dayText)

        }
        viewPager.adapter = pagerAdapter
        // With seven pages this limit keeps every day's fragment alive instead of only the
        // neighbours of the current tab.
        viewPager.offscreenPageLimit = pagerAdapter?.count ?: 1
        tab_layout.setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                val fragment = pagerAdapter?.getItem(position) as BaseFragment?
                if (fragment != null && !fragment.isDataLoaded()) {
                    fragment.loadData()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // onPageSelected is not called for the page shown when the adapter is first set, so that
        // page is loaded here after the pager is laid out.
        viewPager.post {
            if (pagerAdapter != null && pagerAdapter!!.count > 0) {
                val fragment = pagerAdapter?.getItem(viewPager.currentItem) as BaseFragment?
                if (fragment != null && !fragment.isDataLoaded()) {
                    fragment.loadData()
                }
            }
        }


        // Open the tab of the current day of the week
        val initialPosition = when (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK)) {
            java.util.Calendar.MONDAY -> 0
            java.util.Calendar.TUESDAY -> 1
            java.util.Calendar.WEDNESDAY -> 2
            java.util.Calendar.THURSDAY -> 3
            java.util.Calendar.FRIDAY -> 4
            java.util.Calendar.SATURDAY -> 5
            java.util.Calendar.SUNDAY -> 6
            else -> 0
        }
        tab_layout.getTabAt(initialPosition)?.let { tab ->
            tab_layout.post { tab.select() }
        }



    }

    fun injectPresenter(){
        activityComponent.inject(this)
    }

    override fun LaunchIntent(intent: Intent) {
        // The same request code is checked in onActivityResult; changing one without the other
        // stops tabs from reloading.
        startActivityForResult(intent, 9434)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 9434 && resultCode == Activity.RESULT_OK){
            // A successful result must carry PARAM_DAYS as a list of DayV2, otherwise the cast to
            // a non-null list throws.
            val receievedDays = data?.getSerializableExtra("PARAM_DAYS") as ArrayList<DayV2>
            for (day in receievedDays) {
                val fragment = pagerAdapter?.getItem(pagerAdapter!!.positionOf(day.dayText)) as BatchTimingFragment
                fragment.loadData()
                // The fragment the fragment manager holds at that position is reloaded too, as it
                // may be a different instance from the adapter's.
                val existingFragment = BatchDetailPagerAdapter.findFragment(
                    supportFragmentManager,
                    viewPager.id,
                    pagerAdapter!!.positionOf(day.dayText)
                ) as BatchTimingFragment?
                existingFragment?.loadData()
            }

            // Selects the first returned day, so the list must not be empty.
            tab_layout.getTabAt(pagerAdapter!!.positionOf(receievedDays[0].dayText))?.let { tab ->
                tab_layout.post { tab.select() }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_timing)
        setSupportActionBar(toolbar)
        injectPresenter()
        isStudent = intent.getBooleanExtra("PARAM_IS_STUDENT", false)
        // Without a batch code and a real batch id the screen has nothing to show.
        if (intent == null || intent.getStringExtra("PARAM_BATCH_CODE") == null || intent.getIntExtra(
                "PARAM_BATCH_ID", -1
            ) == -1
        ) {
            showToast(R.string.error_in_displaying_timings)
            finish()
        } else {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE") ?: ""
            batchName = intent.getStringExtra("PARAM_BATCH_NAME") ?: ""
            batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
            // Only non-student users need a batch owner id; students keep the default owner and
            // course values.
            if(!isStudent) {
                if (intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1) == -1) {
                    showToast(getString(R.string.error_in_displaying_timings))
                    finish()
                    return
                }
                batchOwnerId = intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
                batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
                batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME") ?: ""
                courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
                // The permission arrives as an int; only 1 grants editing, and a missing extra
                // (-1) or any other value does not.
                hasEditPerm = intent.getIntExtra("PARAM_HAS_EDIT_PERM", -1) == 1
            }
            setupViewPager()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up button closes this screen instead of navigating up the hierarchy.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
