/*
 * Drives the screen where a tutor sets up, schedules, reschedules or cancels a live class for a
 * course, a batch or several courses. The companion factories pack extras into an intent, and
 * onCreate reads those extras to pick one mode (new for an entity, existing multi-course session,
 * existing session, or params only) before calling setupViews, which attaches the presenter and
 * asks it for session or live data. Presenter callbacks such as onSessionDetailsLoaded,
 * onExistingSessionLoaded, onLiveDataLoaded and onAssigneesLoaded fill the form. Submit sends a
 * create or reschedule request, and its result opens a preview, opens a go-live screen, or
 * finishes. At almost every step the data manager's new live stack flag chooses between
 * paramList-based presenter calls and id-based ones, while calendar, scheduleMode, scheduleTime,
 * selectedCourses and prefilled are shared by the callbacks, the pickers and submit.
 */
package co.valmera.app.ui.common.liveClasses

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.LiveSessionResponse
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.data.remote.analytics.AnalyticsHelper
import co.valmera.app.databinding.ActivityLiveClassBinding
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import co.valmera.app.ui.common.liveclasses.AssigneeAdapter
import co.valmera.app.ui.common.liveclasses.LiveClassesPresenter
import co.valmera.app.ui.common.liveclasses.LiveClassesView
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.ui.common.utils.dialogs.ActionDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.live.GoLiveActivity
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.common.utils.isGreaterThan
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.live.credits.updateMessageText
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.LogUtils
import co.valmera.app.utils.applyBackgroundColor
import co.valmera.app.utils.events.LiveClassRefreshEvent
import co.valmera.app.utils.setImageUrlWithProgress
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import java.text.ParseException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import javax.inject.Inject

/**
 * Implements LiveClassesView so the presenter's load, create and delete results arrive through the
 * on… overrides below, and AssigneeAdapter.AssigneeListener so the assignee sheet can report back
 * to it.
 */
open class AgoraLiveClassesActivity : BaseActivity(), LiveClassesView, AssigneeAdapter.AssigneeListener {

    companion object {

        /**
         * The session id goes in as a string because onCreate reads PARAM_SESSION_ID with
         * getStringExtra and converts it with toInt. With no PARAM_TYPE, a non-empty id lands in
         * the generic existing-session branch, which also parses PARAM_LIST.
         */
        fun createSessionIntent(context: Context, sessionId: Int?, paramList: String): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_SESSION_ID", sessionId.toString())
                .putExtra("PARAM_LIST", paramList)
        }

        /**
         * Intent for an existing session with no PARAM_TYPE, so onCreate takes the generic
         * existing-session branch. setupViews reads PARAM_IS_AGORA only when the new live stack
         * flag is not 1, and onLiveDataLoaded shows the credits message.
         */
        fun createAgoraSessionIntent(
            context: Context, sessionId: String?,
            isAgora: Int?, creditsExhaustMessage: CreditsExhaustedMessage?
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_SESSION_ID", sessionId)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", creditsExhaustMessage)
        }

        /**
         * Carries only PARAM_LIST, so PARAM_SESSION_ID is empty and onCreate takes the params-only
         * branch, which gets the session id, entity id and type from the parsed JSON.
         */
        fun createParamListIntent(context: Context, paramList: String, whoCalledMe: String): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_LIST", paramList)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
        }

        /**
         * The type decides the branch. For MULTIPLE_COURSE the id is stored as PARAM_SESSION_ID
         * along with PARAM_IS_DUPLICATE, so onCreate opens the existing multi-course mode. Any
         * other type stores PARAM_ENTITY_ID, so it opens the new-session mode, but only if both
         * extras are non-empty.
         */
        fun createEntityIntent(
            context: Context, type: String? = "", entityId: String? = "",
            isAgora: Int?, creditsExhaustMessage: CreditsExhaustedMessage? = null, isDuplicate: Boolean = false
        ): Intent {
            if (type == AppConstants.EntityType.MULTIPLE_COURSE.value.toString())
                // For multiple courses the id passed is a session id
                return Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_SESSION_ID", entityId)
                    .putExtra("PARAM_TYPE", type)
                    .putExtra("PARAM_IS_AGORA", isAgora)
                    .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", creditsExhaustMessage)
                    .putExtra("PARAM_IS_DUPLICATE", isDuplicate)
            else
                return Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_ENTITY_ID", entityId)
                    .putExtra("PARAM_TYPE", type)
                    .putExtra("PARAM_IS_AGORA", isAgora)
                    .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", creditsExhaustMessage)
        }

        /**
         * Opens the new-for-entity mode. For multiple courses, PARAM_COURSE_NAME seeds the first
         * selected course, and a PARAM_IS_SCHEDULED of 0 makes setupViews switch scheduling on.
         */
        fun createCourseIntent(
            context: Context, type: String?, entityId: String?,
            isAgora: Int?, courseName: String?, isScheduled: Int?, whoCalledMe: String
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_ENTITY_ID", entityId)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_IS_SCHEDULED", isScheduled)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
        }
    }

    /**
     * Injected in attachViews, which runs first inside setupViews. Any path that skips setupViews
     * (such as the error branch of onCreate) leaves it uninitialised.
     */
    @Inject
    lateinit var presenter: LiveClassesPresenter<LiveClassesView>
    private lateinit var binding: ActivityLiveClassBinding
    /**
     * Built by setupAssigneeSheet once assignees load. Until then it is null, so tapping the
     * assignee row does nothing.
     */
    private var assigneeDialog: BottomSheetDialog? = null
    private var assigneeAdapter: AssigneeAdapter? = null
    /**
     * Comes from the loaded session. onAssigneesLoaded uses its userId to preselect that person in
     * the sheet.
     */
    private var defaultAssignee: AssigneeData? = null
    /**
     * A value of -1 means not known yet. The session-details callbacks overwrite it with the
     * server's entity id.
     */
    private var entityId: Int = -1
    private var sessionId: Int = -1
    /**
     * Compared with AppConstants.EntityType values. The params-only branch maps "course" to 2,
     * "batch" to 3 and "multiple courses" to 4, and anything else to -1.
     */
    private var sessionType: Int = -1
    /**
     * True for sessions opened by id. It chooses the reschedule dialog over a plain create on
     * submit, and it triggers the session-details fetch.
     */
    private var isExistingSession: Boolean = false
    /**
     * Set only for an existing multi-course session. Together with isExistingSession it hides the
     * delete menu item and makes the detail callbacks fill the schedule and course summary.
     * updateCourseViews clears both flags for duplicates.
     */
    private var isScheduledSession: Boolean = false
    /**
     * Set in setupViews and passed to SessionPreviewActivity as the caller tag. It is empty when
     * PARAM_WHO_CALLED_ME is absent.
     */
    private lateinit var whoCalledMe: String
    private var paramList: ParamList = ParamList()
    private lateinit var paramListStr: String
    /**
     * Time in epoch milliseconds, or null while the schedule switch is off. onSubmitClicked
     * replaces it with the calendar's time before sending.
     */
    private var scheduleTime: Long? = null
    /**
     * 1 means schedule and 0 means go live now. Create callbacks use it to decide between
     * finishing with a toast and launching the live screen.
     */
    private var scheduleMode: Int = 0
    /**
     * Gate for onSubmitClicked. The title watcher sets it to true only while the title is
     * non-empty, and the detail callbacks also set it once a scheduled session is loaded.
     */
    private var prefilled: Boolean = false
    /**
     * Shown as the "go live with n students". It is set from maxStudents, from a loaded session,
     * or from the subscriber total in updateCourseSummary.
     */
    private var expectedStudents: Int = 0
    /**
     * Sixteen durations in seconds, stepping by 900 (15 minutes) from 900 up to 14400 (4 hours).
     */
    private val durationOptions: ArrayList<Long> = arrayListOf(
        900, 1800, 2700, 3600, 4500,
        5400, 6300, 7200, 8100, 9000, 9900, 10800,
        11700, 12600, 13500, 14400
    )

    /**
     * Courses for a multi-course session. The list is handed to CourseListLiveActivity and
     * replaced with its result, and only entries with isSelected == 1 count as selected.
     */
    private val selectedCourses: ArrayList<LiveCourseModel> = ArrayList()
    /**
     * Holds the picked date and time. It is created in setupViews, and the pickers dereference it
     * with !!, so they must only open after setupViews.
     */
    private var calendar: Calendar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLiveClassBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Branches are tried in order and the first match wins. The multi-course session check
        // therefore has to come before the generic non-empty session-id branch, which would
        // otherwise catch it.
        when {
            // New session for an entity of the given type
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_ENTITY_ID")) &&
                    !TextUtils.isEmpty(intent.getStringExtra("PARAM_TYPE")) -> {
                // Both extras must be numeric strings, because toInt throws NumberFormatException
                // on anything else.
                entityId = intent.getStringExtra("PARAM_ENTITY_ID")!!.toInt()
                sessionType = intent.getStringExtra("PARAM_TYPE")!!.toInt()
                isExistingSession = false
                setupViews()

                if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                    binding.tvCourseNames.text = intent.getStringExtra("PARAM_COURSE_NAME")

                    // On a fresh create the list is empty, so the entity itself becomes the single
                    // selected course. This lets the course picker and getSelectedCourseIds
                    // include it.
                    if (selectedCourses.isEmpty()) {
                        val course = LiveCourseModel()
                        course.courseId = entityId
                        course.name = intent.getStringExtra("PARAM_COURSE_NAME")
                        course.isSelected = 1
                        course.subscribers = expectedStudents
                        selectedCourses.add(course)
                    }

                    showCourseSummaryViews()
                }
            }
            // Existing multiple course session
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) &&
                    intent.hasExtra("PARAM_TYPE") && intent.getStringExtra("PARAM_TYPE") == AppConstants.EntityType.MULTIPLE_COURSE.value.toString() -> {

                sessionType = AppConstants.EntityType.MULTIPLE_COURSE.value
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")!!.toInt()
                // createEntityIntent puts no PARAM_ENTITY_ID for multiple courses, so entityId
                // stays at -1 on that path.
                entityId = intent.getIntExtra("PARAM_ENTITY_ID", -1)
                isExistingSession = true
                isScheduledSession = true
                setupViews()

                showCourseSummaryViews()

                binding.tvCancelClass.visibility = View.VISIBLE
                binding.llSelectDateTime.visibility = View.VISIBLE
                binding.layoutScheduleTime.visibility = View.VISIBLE
                // The schedule switch is shown only for duplicates. Checking it runs
                // onScheduleToggled, which sets scheduleMode to 1 and scheduleTime to now.
                binding.layoutScheduleSwitch.visibility = intent.getBooleanExtra("PARAM_IS_DUPLICATE", false).toVisibility()

                if (intent.getBooleanExtra("PARAM_IS_DUPLICATE", false)) {
                    binding.switchSchedule.isChecked = true
                }

                binding.tvCancelClass.setOnClickListener {
                    onCancelClicked(it)
                }

                // Registered after setupViews, so it replaces the date field listener set there.
                // Both lead to onSelectDateTimeClicked.
                binding.llSelectDateTime.setOnClickListener {
                    onScheduleClicked(it)
                }
            }
            // Existing session, optionally with its params as JSON
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) -> {
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")!!.toInt()
                // toString on a missing extra yields the text "null", which is why the next line
                // compares against that text before Gson parses it.
                paramListStr = intent.getStringExtra("PARAM_LIST").toString()

                if (paramListStr != "null") {
                    paramList = Gson().fromJson(paramListStr, ParamList::class.java)
                }

                isExistingSession = true
                setupViews()
            }
            // New session described only by its params as JSON
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_LIST"))
                    && TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) -> {
                paramListStr = intent.getStringExtra("PARAM_LIST").toString()
                paramList = Gson().fromJson(paramListStr, ParamList::class.java)
                // The session id falls back to -1. Only the first entry of entityIds is used as
                // the entity, and it also becomes -1 when the list is null.
                sessionId = paramList.sessionId ?: -1
                entityId = paramList.entityIds?.get(0)?.toInt() ?: -1
                sessionType = when (paramList.entityType) {
                    "course" -> 2
                    "batch" -> 3
                    "multiple courses" -> 4
                    else -> -1
                }
                isExistingSession = false
                setupViews()

                if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                    binding.tvCourseNames.text = intent.getStringExtra("PARAM_COURSE_NAME")

                    if (selectedCourses.isEmpty()) {
                        val course = LiveCourseModel()
                        course.courseId = entityId
                        course.name = intent.getStringExtra("PARAM_COURSE_NAME")
                        course.isSelected = 1
                        course.subscribers = expectedStudents
                        selectedCourses.add(course)
                    }

                    showCourseSummaryViews()
                }
            }
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) &&
                    !TextUtils.isEmpty(intent.getStringExtra("PARAM_LIST")) -> {
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")!!.toInt()
                paramList = Gson().fromJson(intent.getStringExtra("PARAM_LIST"), ParamList::class.java)
                isExistingSession = true
                setupViews()
            }
            else -> {
                // Reached when no branch matched. setupViews is not called, so the presenter is
                // never attached on this path.
                showToast(getString(R.string.error_loading))
            }
        }

        // These three listeners are set for every branch, including the error branch.
        binding.llCourseList.setOnClickListener { onCourseListClicked(it) }
        binding.llMoreOptionsHeader.setOnClickListener { onToggleDetailsClicked(it) }
        binding.llAssignee.setOnClickListener { onAssigneeClicked(it) }
    }

    /**
     * The delete action appears only for an existing session that is not a scheduled multi-course
     * one. Those sessions use tvCancelClass instead. option_1 routes to showCancelDialog.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (isExistingSession && !isScheduledSession) {
            menuInflater.inflate(R.menu.menu_single_option, menu)
            menu.findItem(R.id.option_1).setIcon(R.drawable.ic_chat_delete_new_white)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                showCancelDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Both the toolbar arrow and the home item come here. Leaving always needs confirmation, and
     * finish runs only on the positive button.
     */
    override fun onBackPressed() {
        val exitDialog = ConfirmationDialog.newInstance(
            getString(R.string.cancel), getString(R.string.exit),
            getString(R.string.are_you_sure_want_to_exit_msg), null
        )
        exitDialog.setListener(object : ConfirmationDialog.Listener {
            override fun onNegativeClick() {
                exitDialog.dismiss()
            }

            override fun onPositiveClick() {
                exitDialog.dismiss()
                finish()
            }
        })
        exitDialog.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * Injection has to happen before onAttach and before any other presenter call, which is why
     * setupViews calls this first.
     */
    private fun attachViews() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.go_live)
        binding.toolbar.setNavigationOnClickListener { onNavigationClicked(it) }
    }

    /**
     * Runs once from onCreate after the mode fields are set. It loads data, wires the form and,
     * for existing sessions, requests the session details whose callbacks finish filling the form.
     */
    private fun setupViews() {
        attachViews()

        binding.switchNotifyStudents.isChecked = presenter.getDataManager().getLiveNotificationFlag().isTrue()

        // New sessions fetch live data straight away. Existing sessions wait for their details,
        // and the details callbacks then fetch the live data.
        if (!isExistingSession) {
            presenter.fetchLiveData(entityId, sessionType)
        }

        // The new stack gets its stack type from paramList. The old path passes PARAM_IS_AGORA
        // instead, or -1 when that extra is absent.
        if (presenter.getDataManager().getNewLiveStackFlag() == 1) {
            presenter.setStackType(paramList.stackType.toString())
        } else {
            presenter.setAgoraFlag(intent.getIntExtra("PARAM_IS_AGORA", -1))
        }

        whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""

        calendar = Calendar.getInstance()

        setupToolbar()

        // The Go Live button starts grey and inactive until a title exists.
        prefilled = false
        binding.btnGoLive.setBackgroundColor(ContextCompat.getColor(this, R.color.grayE5))

        // Every edit first resets the button to grey and prefilled to false, then re-enables it if
        // the title is non-empty. For example, clearing the title makes onSubmitClicked do
        // nothing. setText calls from the load callbacks also pass through this watcher.
        binding.etTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                binding.btnGoLive.setBackgroundColor(ContextCompat.getColor(this@AgoraLiveClassesActivity, R.color.grayE5))
                prefilled = false

                if (s === binding.etTitle.editableText) {
                    if (s.toString().isNotEmpty()) {
                        binding.btnGoLive.background = ContextCompat.getDrawable(this@AgoraLiveClassesActivity, R.drawable.bg_button_click_color_primary)
                        prefilled = true
                    } else {
                        if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value && s.toString().isEmpty().not()) {
                            binding.btnGoLive.background = ContextCompat.getDrawable(this@AgoraLiveClassesActivity, R.drawable.bg_button_click_color_primary)
                            prefilled = true
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.ivClearTitle.visibility = (s?.length).isGreaterThan(0).toVisibility()
            }

        })

        binding.ivClearTitle.setOnClickListener { onClearTitleClicked(it) }

        binding.llSelectDateTime.setOnClickListener { onDateTimeFieldClicked(it) }
        // The field starts with the current date and time until a session time or a picked time
        // replaces it.
        binding.tvDateTime.text = DateUtils.getDateTimeFromTimeStamp(Calendar.getInstance().time.time)

        binding.switchSchedule.setOnCheckedChangeListener { buttonView, isChecked -> onScheduleToggled(buttonView, isChecked) }

        binding.btnGoLive.setOnClickListener { onSubmitClicked(it) }

        // The new stack looks the session up by paramList entity type and session id, and the old
        // stack looks it up by sessionId. The results arrive in onSessionDetailsLoaded or
        // onExistingSessionLoaded.
        if (isExistingSession) {
            if (presenter.getDataManager().getNewLiveStackFlag() == 1) {
                presenter.fetchNewSessionDetails(paramList.entityType.toString(), paramList.sessionId)
            } else {
                presenter.fetchSessionDetails(sessionId)
            }
        }

        // A value of 0 means the class is meant to be scheduled, so the switch turns on, which
        // through its listener sets scheduleMode to 1. The default of 1 leaves the switch alone.
        if (intent.hasExtra("PARAM_IS_SCHEDULED")) {
            if (intent.getIntExtra("PARAM_IS_SCHEDULED", 1) == 0) {
                binding.switchSchedule.isChecked = true
            }
        }
    }

    @Throws(ParseException::class)
    override fun onSessionDetailsLoaded(liveSessionResponse: LiveSessionResponse) {
        binding.etTitle.setText(liveSessionResponse.title)

        var isScheduled = false
        var isWeb = false
        var isRecording = false

        if (presenter.getDataManager().getNewLiveStackFlag() == 1) {
            isScheduled = liveSessionResponse.isScheduled
            isWeb = liveSessionResponse.canAttendFromWeb
            isRecording = liveSessionResponse.showRecordingOnWeb
        } else {
            isScheduled = liveSessionResponse.isSchedule == 1
            isWeb = liveSessionResponse.isWeb == 1
            isRecording = liveSessionResponse.showVideoOnWeb == 1
        }

        if (isExistingSession && isScheduledSession) {
            expectedStudents = liveSessionResponse.expectedStudents ?: 0
            updateStudentCount()

            scheduleMode = 1
            // The session time is written into a Date (0 ms when it is null) and copied into the
            // field calendar. This lets the pickers and submit start from the saved moment instead
            // of now.
            scheduleTime = DateUtils.parseTime(liveSessionResponse.scheduleTime)
            val calendar = Calendar.getInstance().time
            calendar.time = this.scheduleTime ?: 0L
            this.calendar?.time = calendar
            binding.tvDateTime.text = DateUtils.getDateTimeFromTimeStamp(calendar.time)

            sessionType = liveSessionResponse.type ?: -1
            // Each returned course is appended as selected, and the summary then sums their
            // subscribers into expectedStudents.
            liveSessionResponse.courses?.forEach { course ->
                val liveCourse = LiveCourseModel()
                liveCourse.name = course.name
                liveCourse.courseId = course.id
                liveCourse.subscribers = course.subscribers
                liveCourse.isSelected = 1
                selectedCourses.add(liveCourse)
            }

            updateCourseSummary(selectedCourses, false)

            binding.btnGoLive.text = getString(R.string.update_schedule)
            binding.btnGoLive.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)

            binding.switchAttendFromWeb.isChecked = isWeb
            binding.switchShowRecording.isChecked = isRecording
            prefilled = true
        }
        else {
            // Checking the switch runs onScheduleToggled, which sets scheduleTime to now. The
            // block below then overwrites it with the saved time, so the order matters.
            binding.switchSchedule.isChecked = isScheduled

            if (binding.switchSchedule.isChecked) {
                this.scheduleTime = DateUtils.parseTime(liveSessionResponse.scheduleTime)
                val calendar = Calendar.getInstance().time
                calendar.time = this.scheduleTime ?: 0L
                this.calendar?.time = calendar
                binding.tvDateTime.text = DateUtils.getDateTimeFromTimeStamp(calendar.time)
            }

            binding.switchAttendFromWeb.isChecked = isWeb
            binding.switchShowRecording.isChecked = isRecording
            // Entity and type are taken from the server so that the following live-data fetch, and
            // later the submit, target the session's own entity.
            this.entityId = liveSessionResponse.entityId ?: -1
            this.sessionType = liveSessionResponse.type ?: -1

            if (presenter.getDataManager().getNewLiveStackFlag() == 1) {
                presenter.fetchNewLiveData(paramList.entityType.toString(), paramList.sessionId)
            } else {
                presenter.fetchLiveData(entityId, sessionType)
            }
        }

        // Stored before updateCourseViews may request assignees, so onAssigneesLoaded can
        // preselect this person.
        this.defaultAssignee = liveSessionResponse.defaultAssignee
        updateCourseViews()
    }

    /**
     * Applies prefilled title, recharge notice, student cap, promo card and credits warning, then
     * refreshes the course-only views. It also runs again after a successful recharge (request
     * 9098).
     */
    override fun onLiveDataLoaded(liveDataResponse: LiveDataResponseModel) {
        setPrefilledTitle(liveDataResponse.data?.prefilledTitle)

        // The recharge snackbar is shown only for multi-course sessions, and only when the message
        // is non-empty.
        if (liveDataResponse.data != null && sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value&&liveDataResponse.data!!.rechargeMessage.isNotEmpty()) {
            showRechargeSnackbar(liveDataResponse.data!!.rechargeMessage)
        }
        liveDataResponse.data?.maxStudents?.let {
            expectedStudents = it
            updateStudentCount()
        }

        liveDataResponse.data?.liveCardPromo?.let { promo ->
            binding.layoutPromo.visibility = View.VISIBLE

            binding.llPromoBackground.applyBackgroundColor(promo.bgColor, "#FFF9ED")
            binding.tvPromoText.text = promo.text
            binding.ivPromoIcon.setImageUrlWithProgress(promo.icon, ContextCompat.getDrawable(this, R.drawable.ic_no_connection))

            // The deeplink is opened when the promo card is tapped.
            promo.deeplink?.let { deeplink ->
                binding.layoutPromo.setOnClickListener {
                    DeepLinkHandler.openDeeplink(this, deeplink, presenter.getOrganizationDetails().type)
                }
            }
        }

        // The credits message comes from the launching intent rather than the response, so it is
        // reapplied on every live-data load.
        intent.getParcelableExtra<CreditsExhaustedMessage>("PARAM_CREDIT_EXHAUST_MESSAGE")?.let {
            binding.tvCreditsWarning.updateMessageText(it, this)
        }

        updateCourseViews()
    }

    /**
     * Rebuilds the sheet when a list arrives and then selects the default assignee's position.
     * That position is 0 when no adapter exists. The label becomes empty for a null or empty list.
     */
    override fun onAssigneesLoaded(assigneeData: ArrayList<AssigneeData>?) {
        assigneeData?.let { data -> setupAssigneeSheet(data) }

        val assigneeIndex = assigneeAdapter?.getPositionOfUser(defaultAssignee?.userId) ?: 0

        assigneeAdapter?.setSelectedPosition(assigneeIndex)
        binding.tvAssigneeName.text = assigneeData?.takeIf { assigneeData.size.isGreaterThan(0) }?.get(assigneeIndex)?.name ?: ""
    }

    /**
     * An ineligible session shows a recharge action when showRechargeButton is 1, and a plain
     * error otherwise. An eligible scheduled class posts LiveClassRefreshEvent and closes, while
     * an immediate one opens SessionPreviewActivity with auto-assist set when the organisation
     * type is 3.
     */
    override fun onSessionCreated(data: CreateData) {
        if (data.session.isLiveClassEliglible == 0) {
            if (data.session.showRechargeButton == 1) {
                showRechargeSnackbar(data.message)
            } else {
                showRechargeError(data.message)
            }
        } else {
            if (scheduleMode == 1) {
                showToast(getString(R.string.live_class_is_scheduled))
                (application as ValmeraApplication).getRxBus().send(LiveClassRefreshEvent())
                finish()
            } else {
                val isAutoAssist: Boolean = presenter.getOrganizationDetails().type == 3
                val sessionId: String = data.session.liveSessionId.toString()
                val from = whoCalledMe
                val isAgora = presenter.getAgoraFlag()

                startActivity(SessionPreviewActivity.createIntent(this, isAutoAssist, sessionId, false, "0", from, null, isAgora, data.session.title))
                finish()
            }
        }
    }

    /**
     * Same form filling as onSessionDetailsLoaded, but for ExistingData. Here scheduleTime is
     * already epoch milliseconds and flags are ints where 1 means true. The non-scheduled path
     * always refetches live data by entity id and type.
     */
    override fun onExistingSessionLoaded(data: ExistingData) {
        binding.etTitle.setText(data.title)

        if (isExistingSession && isScheduledSession) {
            expectedStudents = data.expectedStudents
            updateStudentCount()

            scheduleMode = 1
            scheduleTime = data.scheduleTime
            val calendar = Calendar.getInstance().time
            calendar.time = this.scheduleTime ?: 0L
            this.calendar?.time = calendar
            binding.tvDateTime.text = DateUtils.getDateTimeFromTimeStamp(calendar.time)

            sessionType = data.type
            data.courses?.forEach { course ->
                val liveCourse = LiveCourseModel()
                liveCourse.name = course.name
                liveCourse.courseId = course.id
                liveCourse.subscribers = course.subscribers
                liveCourse.isSelected = 1
                selectedCourses.add(liveCourse)
            }

            updateCourseSummary(selectedCourses, false)

            binding.btnGoLive.text = getString(R.string.update_schedule)
            binding.btnGoLive.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)

            binding.switchAttendFromWeb.isChecked = data.isWeb == 1
            binding.switchShowRecording.isChecked = data.showVideoOnWeb == 1
            prefilled = true
        } else {
            // Setting the switch first lets its listener run before the saved scheduleTime
            // overwrites the "now" value it sets.
            binding.switchSchedule.isChecked = data.isSchedule == 1

            if (binding.switchSchedule.isChecked) {
                scheduleTime = data.scheduleTime
                val calendar = Calendar.getInstance().time
                calendar.time = this.scheduleTime ?: 0L
                this.calendar?.time = calendar
                binding.tvDateTime.text = DateUtils.getDateTimeFromTimeStamp(calendar.time)
            }

            binding.switchAttendFromWeb.isChecked = data.isWeb == 1
            binding.switchShowRecording.isChecked = data.showVideoOnWeb == 1
            entityId = data.entityId
            sessionType = data.type
            presenter.fetchLiveData(entityId, sessionType)
        }

        this.defaultAssignee = data.defaultAssignee
        updateCourseViews()
    }

    /**
     * Called after an assignee change succeeds. The sheet closes and the row shows the new name.
     */
    override fun onAssigneeUpdated(response: AssigneeData) {
        assigneeDialog?.dismiss()
        binding.tvAssigneeName.text = response.name
    }

    /**
     * Handles the create or reschedule result for both stacks. A null data is not treated as
     * ineligible, so it falls through to the scheduled or live branch.
     */
    override fun onLiveSessionStarted(liveSessionStartRM: CreateLiveSessionResponseModel) {
        if (liveSessionStartRM.data?.isLiveClassEliglible == 0) {
            if (liveSessionStartRM.data?.showRechargeButton == 1) {
                showRechargeSnackbar(liveSessionStartRM.message)
            } else {
                showRechargeError(liveSessionStartRM.message)
            }
        } else {
            if (scheduleMode == 1) {
                showToast(getString(R.string.live_class_is_scheduled))
                (application as ValmeraApplication).getRxBus().send(LiveClassRefreshEvent())
                finish()
            } else {

                // On the new stack, stackType "hms" opens the preview and "agora" opens
                // GoLiveActivity. Any other value leaves the screen open with nothing launched.
                if (presenter.getDataManager().getNewLiveStackFlag()==1){

                    if (liveSessionStartRM.data?.stackType == "hms") {
                        launchSessionPreview(liveSessionStartRM)
                    } else if (liveSessionStartRM.data?.stackType == "agora") {
                        launchAgoraGoLive(liveSessionStartRM)
                    }
                }else {
                    // Old-stack launch, where the Agora credentials and settings are read from
                    // flat fields on data rather than from a nested object.
                    val intent = Intent(this, GoLiveActivity::class.java)
                    intent.putExtra("EXTRA_USER_ID", liveSessionStartRM.data?.uid)
                    intent.putExtra("EXTRA_CHANNEL_NAME", liveSessionStartRM.data?.channelName)
                    intent.putExtra("EXTRA_APP_ID", liveSessionStartRM.data?.appId)
                    intent.putExtra("EXTRA_RTC_TOKEN", liveSessionStartRM.data?.agoraId)
                    intent.putExtra("EXTRA_RTM_TOKEN", liveSessionStartRM.data?.chatId)
                    intent.putExtra("EXTRA_LIVE_SESSION_ID", liveSessionStartRM.data?.liveSessionId)
                    intent.putExtra("EXTRA_TITLE", liveSessionStartRM.data?.title)
                    intent.putExtra("EXTRA_NAME", liveSessionStartRM.data?.tutorName)
                    intent.putExtra("EXTRA_DURATION", liveSessionStartRM.data?.expectedDuration)
                    intent.putExtra("EXTRA_IS_TUTOR", presenter.isTutor())
                    intent.putExtra("EXTRA_ENTITY_TYPE", liveSessionStartRM.data?.entityType)
                    intent.putExtra("EXTRA_ENTITY_ID", liveSessionStartRM.data?.entityId)
                    intent.putExtra("EXTRA_BATCH_CODE", liveSessionStartRM.data?.batchCode)
                    intent.putExtra("EXTRA_IS_LIVE_PRO", liveSessionStartRM.data?.showVideo)
                    intent.putExtra("EXTRA_SHOW_ASPECT_RATIO", liveSessionStartRM.data?.showAspectRatio)
                    intent.putExtra("EXTRA_SHOW_FACE_DETECTION", liveSessionStartRM.data?.showFaceDetection)
                    intent.putExtra("EXTRA_ORIENTATION_MODE", liveSessionStartRM.data?.orientationMode)
                    intent.putExtra("EXTRA_LOW_QUALITY", liveSessionStartRM.data?.lowQuality)
                    intent.putExtra("EXTRA_CAMERA_PROFILE_MOBILE", liveSessionStartRM.data?.cameraProfileMobile)

                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Uses data.sessionId, while onSessionCreated uses liveSessionId. It finishes so that back
     * does not return to this form.
     */
    fun launchSessionPreview(liveSessionStartRM: CreateLiveSessionResponseModel) {
        val isAutoAssist: Boolean = presenter.getOrganizationDetails().type == 3
        val sessionId: String = liveSessionStartRM.data?.sessionId.toString()
        val from = whoCalledMe
        val isAgora = presenter.getAgoraFlag()
        startActivity(SessionPreviewActivity.createIntent(this, isAutoAssist, sessionId, false, "0", from, null, isAgora, liveSessionStartRM.data?.title))
        finish()
    }

    /**
     * New-stack Agora launch, where the credentials and camera settings come from the nested agora
     * object and the entity id is the first of entityIds.
     */
    fun launchAgoraGoLive(liveSessionStartRM: CreateLiveSessionResponseModel) {
        val intent = Intent(this, GoLiveActivity::class.java)
        intent.putExtra("EXTRA_USER_ID", liveSessionStartRM.data?.tutorUserId)
        intent.putExtra("EXTRA_CHANNEL_NAME", liveSessionStartRM.data?.agora?.channelName)
        intent.putExtra("EXTRA_APP_ID", liveSessionStartRM.data?.agora?.appId)
        intent.putExtra("EXTRA_RTC_TOKEN", liveSessionStartRM.data?.agora?.agoraId)
        intent.putExtra("EXTRA_RTM_TOKEN", liveSessionStartRM.data?.agora?.chatId)
        intent.putExtra("EXTRA_LIVE_SESSION_ID", liveSessionStartRM.data?.sessionId)
        intent.putExtra("EXTRA_TITLE", liveSessionStartRM.data?.title)
        intent.putExtra("EXTRA_NAME", liveSessionStartRM.data?.tutorName)
        intent.putExtra("EXTRA_DURATION", liveSessionStartRM.data?.expectedDuration)
        intent.putExtra("EXTRA_IS_TUTOR", presenter.isTutor())
        intent.putExtra("EXTRA_ENTITY_TYPE", liveSessionStartRM.data?.entityType)
        intent.putExtra("EXTRA_ENTITY_ID", liveSessionStartRM.data?.entityIds?.get(0))
        intent.putExtra("EXTRA_BATCH_CODE", liveSessionStartRM.data?.batchCode)
        intent.putExtra("EXTRA_IS_LIVE_PRO", liveSessionStartRM.data?.showVideo)
        intent.putExtra("EXTRA_SHOW_ASPECT_RATIO", liveSessionStartRM.data?.agora?.showAspectRatio)
        intent.putExtra("EXTRA_SHOW_FACE_DETECTION", liveSessionStartRM.data?.agora?.showFaceDetection)
        intent.putExtra("EXTRA_ORIENTATION_MODE", liveSessionStartRM.data?.agora?.orientationMode)
        intent.putExtra("EXTRA_LOW_QUALITY", liveSessionStartRM.data?.agora?.lowQuality)
        intent.putExtra("EXTRA_CAMERA_PROFILE_MOBILE", liveSessionStartRM.data?.agora?.cameraProfileMobile)
        // paramListStr is lateinit and is assigned only when onCreate parses PARAM_LIST in the
        // session-id or params-only branches. PARAM_LIST is passed only when it was assigned.
        if (::paramListStr.isInitialized) {
            intent.putExtra("PARAM_LIST", paramListStr)
        }

        startActivity(intent)
        finish()
    }

    /**
     * Keeps only courses marked selected that have an id. For example, A (selected, id 5), B
     * (unselected, id 7) and C (selected, no id) give [5].
     */
    fun getSelectedCourseIds(): ArrayList<Int> {
        val ids = ArrayList<Int>()
        selectedCourses.forEach {
            if (it.isSelected == 1) {
                it.courseId?.let { ids.add(it.toInt()) }
            }
        }

        return ids
    }

    /**
     * RESULT_OK is set only for scheduled sessions. Every deletion posts LiveClassRefreshEvent
     * before closing.
     */
    override fun onClassDeleted() {
        if (isScheduledSession) {
            setResult(Activity.RESULT_OK)
        }

        showToast(getString(R.string.live_class_is_deleted))
        (application as ValmeraApplication).getRxBus().send(LiveClassRefreshEvent())
        finish()
    }

    /**
     * Request code 9098 lets onActivityResult refetch live data once recharge reports RESULT_OK.
     */
    private fun onRechargeClicked(view: View) {
        startActivityForResult(Intent(this, SmsRechargeActivity::class.java).putExtra("live", true), 9098)
    }

    private fun onCancelClicked(view: View) {
        showCancelDialog()
    }

    private fun onScheduleClicked(view: View) {
        onSelectDateTimeClicked()
    }

    /**
     * Request code 101. The picker receives the entity id and the current selection, and
     * onActivityResult replaces selectedCourses with its result.
     */
    private fun onCourseListClicked(view: View) {
        val intent = Intent(this, CourseListLiveActivity::class.java)
        intent.putExtra("PARAM_ENTITY_ID", entityId)
        intent.putParcelableArrayListExtra("PARAM_COURSE_LIST", selectedCourses)
        startActivityForResult(intent, 101)
    }

    private fun onToggleDetailsClicked(view: View) {
        toggleDetails()
    }

    private fun onAssigneeClicked(view: View) {
        assigneeDialog?.show()
    }

    /**
     * Applies the picked day and then chains straight into the time picker, so a date pick always
     * continues with a time.
     */
    private fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
        calendar?.set(Calendar.YEAR, year)
        calendar?.set(Calendar.MONTH, month)
        calendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        showTimePicker()
    }

    private fun onAssigneeDismissClicked(view: View) {
        assigneeDialog?.dismiss()
    }

    private fun onNavigationClicked(view: View) {
        onBackPressed()
    }

    /**
     * Turning it on starts the schedule at now and relabels the button to schedule. Turning it off
     * clears the time and relabels it to go live now.
     */
    private fun onScheduleToggled(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            scheduleMode = 1
            scheduleTime = Calendar.getInstance().timeInMillis
            binding.layoutScheduleTime.visibility = View.VISIBLE
            binding.btnGoLive.text = getString(R.string.schedule)
        } else {
            scheduleMode = 0
            scheduleTime = null
            binding.layoutScheduleTime.visibility = View.GONE
            binding.btnGoLive.text = getString(R.string.go_live_now)
        }
    }

    /**
     * Does nothing until prefilled is true. It then reads the form, blocks past times when
     * scheduling, logs analytics for tutors, and either creates the session or, for existing
     * sessions, asks to confirm a reschedule.
     */
    private fun onSubmitClicked(view: View) {
        if (prefilled) {
            val isWeb = if (binding.switchAttendFromWeb.isChecked) 1 else 0

            calendar?.let {
                // scheduleTime is taken from calendar in both modes, but the past-time check only
                // applies when scheduling. For example, with mode 1, a picked time of 10:00 at
                // 10:05 shows a message and stops.
                scheduleTime = it.timeInMillis

                if (it.time.before(Calendar.getInstance().time) && scheduleMode == 1) {
                    showMessage(getString(R.string.class_time_should_be_after_current_time), true)
                    return
                }
            }

            if (presenter.isTutor()) {
                try {
                    val map = HashMap<String, Any>()

                    map["batch_id"] = entityId
                    map["isscheduled"] = scheduleMode
                    map["tutor_id"] = presenter.getDataManager().getUserId()

                    AnalyticsHelper.logEvent("batch_details_go_live_now", map, this)
                } catch (ex: Exception) {
                    LogUtils.logException(ex)
                }
            }

            // Course ids are sent only for multi-course sessions. Other types pass null and rely
            // on entityId.
            val courseIds = if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) getSelectedCourseIds().toIntArray() else null
            val assignee = assigneeAdapter?.getSelectedAssignee()

            if (presenter.getDataManager().getNewLiveStackFlag() == 1) {
                if (!isExistingSession) {
                    // For a new session the session id argument is -1. The new stack sends
                    // paramList, while the old stack below sends the course ids and the chosen
                    // assignee.
                    presenter.createNewLiveSession(
                        entityId, sessionType, binding.etTitle.text.toString(),
                        scheduleTime, scheduleMode, isWeb, isExistingSession,
                        -1, binding.switchNotifyStudents.isChecked, binding.switchShowRecording.isChecked,
                        paramList
                    )
                } else {
                    showRescheduleDialog(courseIds, isWeb)
                }
            } else {
                if (!isExistingSession) {
                    presenter.createLiveSession(
                        courseIds, entityId, sessionType, binding.etTitle.text.toString(),
                        scheduleTime, scheduleMode, isWeb, isExistingSession,
                        -1, binding.switchNotifyStudents.isChecked, binding.switchShowRecording.isChecked, assignee
                    )
                } else {
                    showRescheduleDialog(courseIds, isWeb)
                }
            }
        }
    }

    /**
     * On confirm, the new stack deletes by paramList and the old one by sessionId, and success
     * arrives in onClassDeleted. The negative button only closes the dialog.
     */
    private fun showCancelDialog() {
        ActionDialog(
            this, 3, R.drawable.ic_delete_dialog,
            getString(R.string.remove_confirmation),
            getString(R.string.cancel_this_live_session_msg),
            getString(R.string.yes_remove), object : ActionDialog.Callback {
                override fun onNegativeClick(dialogId: Int) {

                }

                override fun onPositiveClick(dialogId: Int) {
                    if (presenter.getDataManager().getNewLiveStackFlag() == 1) {
                        presenter.deleteNewLiveSession(paramList)
                    } else {
                        presenter.deleteLiveSession(sessionId)
                    }
                }

            }
        ).show()
    }

    /**
     * Anchored to the llLayout view. It stays until it is dismissed or its recharge action is
     * tapped.
     */
    private fun showRechargeSnackbar(messageText: String) {
        val snackbar = Snackbar.make(findViewById(R.id.llLayout), messageText, Snackbar.LENGTH_INDEFINITE)
        snackbar.setTextColor(ContextCompat.getColor(this, R.color.black))
        snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.color_CEE7F5))
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        snackbar.setAction(getString(R.string.recharge_now)) { onRechargeClicked(it) }
        snackbar.show()
    }

    /**
     * Applies the hour and minute and shows the result. A past time only raises a warning here,
     * because onSubmitClicked is what blocks it.
     */
    private fun onTimeSet(hourOfDay: Int, minute: Int) {
        calendar?.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar?.set(Calendar.MINUTE, minute)
        calendar?.time?.let {
            binding.tvDateTime.text = DateUtils.getDateTimeFromTimeStamp(it.time)
        }
        calendar?.let {
            if (it.time.before(Calendar.getInstance().time)) {
                showMessage(getString(R.string.class_time_should_be_after_current_time), true)
            }
        }
    }

    /**
     * Each call builds a new sheet and adapter, replacing the earlier ones, with this activity as
     * the adapter's listener.
     */
    private fun setupAssigneeSheet(assigneeList: ArrayList<AssigneeData>) {
        assigneeDialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.bottomsheet_assignee_list_liveclass, null)
        val rvAssignees = sheetView?.findViewById<RecyclerView>(R.id.rv_assignee_list)
        val tvCancel = sheetView?.findViewById<TextView>(R.id.tv_assignee_cancel)
        assigneeAdapter = AssigneeAdapter(assigneeList, this)

        rvAssignees?.apply {
            layoutManager = LinearLayoutManager(this@AgoraLiveClassesActivity)
            adapter = assigneeAdapter
        }

        tvCancel?.setOnClickListener { onAssigneeDismissClicked(it) }

        assigneeDialog?.setContentView(sheetView)
    }

    /**
     * Flips the extra options between shown and gone, and points the arrow up when they are shown.
     */
    private fun toggleDetails() {
        binding.llMoreOptions.visibility = if (binding.llMoreOptions.visibility == View.GONE) View.VISIBLE else View.GONE

        if (binding.llMoreOptions.visibility == View.GONE) {
            binding.ivMoreOptionsArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp)
        } else {
            binding.ivMoreOptionsArrow.setImageResource(R.drawable.ic_arrow_up)
        }
    }

    private fun onClearTitleClicked(view: View) {
        binding.etTitle.setText("")
    }

    private fun onDateTimeFieldClicked(view: View) {
        onSelectDateTimeClicked()
    }

    /**
     * Opens at the calendar's current hour and minute. The result goes to onTimeSet.
     */
    private fun showTimePicker() {
        val dialog = TimePickerDialogFragment()

        dialog.setTime(calendar!!.get(Calendar.HOUR_OF_DAY), calendar!!.get(Calendar.MINUTE), false)

        dialog.setListener { hourOfDay, minute ->
            run {
                onTimeSet(hourOfDay, minute)
            }
        }

        dialog.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Opens at the calendar's date with a minimum of today, so earlier days cannot be picked. An
     * earlier time on today is still possible and is caught later. The keyboard is hidden first so
     * it does not cover the dialog.
     */
    fun onSelectDateTimeClicked() {
        hideKeyboardAndClearFocus()

        val dialog = DatePickerDialogFragment()

        dialog.setDate(calendar!!.get(Calendar.YEAR), calendar!!.get(Calendar.MONTH), calendar!!.get(Calendar.DAY_OF_MONTH))

        dialog.setMinDate(Calendar.getInstance().timeInMillis)

        dialog.setListener { year, month, day -> onDateSet(year, month, day) }

        dialog.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    private fun hideKeyboardAndClearFocus() {
        binding.etTitle.clearFocus()
        hideKeyboard()
    }

    /**
     * Confirming resends the form as a create with isExistingSession true. Unlike a new create,
     * the old stack passes the real sessionId here, and the edit is logged after either request.
     */
    private fun showRescheduleDialog(courseIds: IntArray?, isWeb: Int) {
        ActionDialog(
            this, 3, R.drawable.ic_publish_dialog,
            getString(R.string.reschedule_confirmation),
            getString(R.string.reschedule_confirmation_msg),
            getString(R.string.yes_reschedule), object : ActionDialog.Callback {
                override fun onNegativeClick(dialogId: Int) {

                }

                override fun onPositiveClick(dialogId: Int) {
                    if (presenter.getDataManager().getNewLiveStackFlag() == 1) {
                        presenter.createNewLiveSession(
                            entityId, sessionType, binding.etTitle.text.toString(),
                            scheduleTime, scheduleMode, isWeb, isExistingSession,
                            -1, binding.switchNotifyStudents.isChecked, binding.switchShowRecording.isChecked,
                            paramList
                        )
                    } else {
                        presenter.createLiveSession(
                            courseIds, entityId, sessionType, binding.etTitle.text.toString(),
                            scheduleTime, scheduleMode, isWeb, isExistingSession, sessionId,
                            binding.switchNotifyStudents.isChecked, binding.switchShowRecording.isChecked, assigneeAdapter?.getSelectedAssignee()
                        )
                    }
                    AnalyticsHelper.logEvent("live_class_edit_click", HashMap(), this@AgoraLiveClassesActivity)
                }

            }
        ).show()
    }

    @SuppressLint("StringFormatInvalid")
    private fun updateCourseSummary(selectedCourses: ArrayList<LiveCourseModel>, isUpdated: Boolean) {
        val courseNames = StringBuilder()
        var totalStudents = 0

        selectedCourses.forEachIndexed { index, course ->
            when (index) {
                0 -> courseNames.append(selectedCourses[index].name)
                in 1..2 -> courseNames.append(", ${selectedCourses[index].name}")
            }

            totalStudents += course.subscribers ?: 0
        }

        expectedStudents = totalStudents
        updateStudentCount()

        binding.tvCourseNames.text = courseNames.toString().trim()

        if (selectedCourses.size > 3) {
            binding.tvAddMoreCourses.text = "+${selectedCourses.size - 3}${getString(R.string.space_more)}"
        } else {
            binding.tvAddMoreCourses.text = getString(R.string.add_more_courses)
        }

        binding.ivAddCourses.visibility = (selectedCourses.size <= 3).toVisibility()

        // The toast counts courses beyond the first, and it only appears when the caller passes
        // isUpdated, meaning after a fresh pick in the course list.
        if (selectedCourses.size > 1 && isUpdated) {
            Toast.makeText(this, getString(R.string.more_course_added, selectedCourses.size - 1), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showCourseSummaryViews() {
        binding.layoutCourses.visibility = View.VISIBLE
        binding.layoutStudentCount.visibility = View.VISIBLE
        binding.dividerCourses.visibility = View.VISIBLE
        binding.tvStudentCount.text = String.format(getString(R.string.go_live_with_n_students), expectedStudents.toString())
    }

    /**
     * A title from the server wins. Otherwise PARAM_BATCH_NAME followed by today's date and time
     * is used. If neither is available the clear icon is hidden, and each setText also runs the
     * title watcher, which updates prefilled.
     */
    private fun setPrefilledTitle(title: String?) {
        title?.let {
            binding.ivClearTitle.visibility = View.VISIBLE
            binding.etTitle.setText(title)
        } ?: if (intent.hasExtra("PARAM_BATCH_NAME")) {
            binding.ivClearTitle.visibility = View.VISIBLE
            binding.etTitle.setText(String.format(
                "%s %s", intent.getStringExtra("PARAM_BATCH_NAME"), String.format(getString(R.string.comma_separated_full_date_time), DateUtils.formatTimeStamp(Date().time, DateUtils.FULL_DATE_FORMAT), DateUtils.formatTimeStamp(Date().time, DateUtils.FULL_TIME_FORMAT))
            ))
        } else {
            binding.ivClearTitle.visibility = View.INVISIBLE
        }
    }

    private fun updateStudentCount() {
        binding.tvStudentCount.text = String.format(getString(R.string.go_live_with_n_students), expectedStudents.toString())
    }

    /**
     * Only multi-course sessions get here. With the assignee flag on, it shows the assignee row
     * and fetches assignees for the selected courses. A duplicate is turned into a fresh session,
     * so the submit creates a new one instead of rescheduling.
     */
    private fun updateCourseViews() {
        if (sessionType != AppConstants.EntityType.MULTIPLE_COURSE.value) {
            return
        }

        val isAssigneeEnabled = presenter.getDataManager().getLiveAssigneeFlag().isTrue()

        if (isAssigneeEnabled) {
            binding.tvAssigneeLabel.visibility = View.VISIBLE
            binding.llAssignee.visibility = View.VISIBLE
            presenter.fetchAssignees(getSelectedCourseIds())
        }

        if (intent.getBooleanExtra("PARAM_IS_DUPLICATE", false)) {
            isExistingSession = false
            isScheduledSession = false
            binding.tvCancelClass.visibility = View.GONE
            binding.btnGoLive.text = getString(R.string.schedule)
        }
    }

    /**
     * Request 101 replaces the selection, refreshes the summary with a toast, resets the assignee
     * to the first entry, refetches the list and shows a tip. Request 9098 reloads live data after
     * a successful recharge.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            101 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val courseList = data.getParcelableArrayListExtra<LiveCourseModel>("PARAM_COURSE_LIST")

                    if (courseList != null) {
                        selectedCourses.clear()
                        selectedCourses.addAll(courseList)
                        updateCourseSummary(ArrayList(courseList),true)

                        if (presenter.getDataManager().getLiveAssigneeFlag().isTrue()) {
                            assigneeAdapter?.setSelectedPosition(0)
                            presenter.fetchAssignees(getSelectedCourseIds())
                            showAssigneeTooltip()
                        }

                    }
                }
            }
            9098 -> {
                if (resultCode == Activity.RESULT_OK) {
                    presenter.fetchLiveData(entityId, sessionType)
                }
            }
        }
    }

    /**
     * Shows a full-width tip under the assignee row that fades and dismisses itself after 4000 ms.
     */
    private fun showAssigneeTooltip() {
        val text = getString(R.string.live_assignee_tooltip_text)
        val builder = Balloon.Builder(this)
        builder.setWidthRatio(1.0f)
        builder.setCornerRadius(8.0f)
        builder.setText(text)
        builder.setTextSize(14.0f)
        builder.setPaddingVertical(12)
        builder.setPaddingHorizontal(16)
        builder.setMarginHorizontal(32)
        builder.setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
        builder.setArrowColorMatchBalloon(true)
        builder.setTextGravity(8388611)
        builder.setArrowOrientation(ArrowOrientation.TOP)
        builder.setBackgroundColorResource(R.color.gray_deep_dark)
        builder.setTextColorResource(R.color.white)
        builder.setBalloonAnimation(BalloonAnimation.FADE)
        builder.setLifecycleOwner(builder.lifecycleOwner)
        val balloon = builder.build()
        balloon.showAlignBottom(binding.llAssignee)
        balloon.dismissWithDelay(4000L)
    }

    /**
     * Confirming finishes the activity and then closes the dialog, while cancelling only closes
     * the dialog.
     */
    class DismissCallback(private val dialog: ConfirmDialogFragment, private val activity: AgoraLiveClassesActivity) : ConfirmCallback {

        override fun onConfirm() {
            activity.finish()
            dialog.dismiss()
        }

        override fun onCancel() {
            dialog.dismiss()
        }

    }
}

