/*
 * Runs a step-by-step wizard that assigns a test to the batch passed in the launching intent,
 * swapping one fragment at a time into R.id.frame_layout and collecting each step's answers into
 * one TestBaseModel. The chosen test type sets the path: offline goes straight to timings,
 * practice goes to a question-paper step whose attachments are uploaded and then handed to the
 * presenter's createTest or createCmsTest, and any other type goes through subject (only when the
 * batch has more than one subject), chapter, topic and timings. Fragments report back through the
 * listener interfaces this activity implements, and the presenter reports through the
 * CreateTestView setters and through onTestUpdated and onTestCreated. currentFragmentTag records
 * the visible step: back navigation, the step label in the menu and the attachment flow all branch
 * on it, so every show method sets it. A finished assignment ends in finishWithTestAssigned, which
 * logs analytics and returns the test to the caller with RESULT_OK.
 */
package co.valmera.app.ui.tutor.createtest

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import butterknife.ButterKnife
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.selection.listeners.SelectionListener
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import co.valmera.app.ui.tutor.createtest.selectchapter.SelectChapterFragment
import co.valmera.app.ui.tutor.createtest.selecttopic.SelectTopicFragment
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment
import co.valmera.app.data.analytics.events.AnalyticsEventTracker
import co.valmera.app.data.analytics.events.EngagementEventTracker
import co.valmera.app.ui.common.attachment.AttachmentUploadDialog
import co.valmera.app.utils.CommonUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.tutor.createtest.CreateTestPresenter
import co.valmera.app.ui.tutor.createtest.CreateTestView
import co.valmera.app.ui.tutor.createtest.practice.PracticeTestQuestionPaperFragment
import co.valmera.app.utils.AnalyticsManager
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.ErrorLogger
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import javax.inject.Inject

/**
 * Choices live in fields rather than in the fragments, so when a step is shown again its fragment
 * is built from these fields; setting a field to null is how a later step is made to start over.
 */
class CreateTestActivity : BaseActivity(), CreateTestView, TestTypeFragment.TestTypeListener, SelectChapterFragment.SelectChapterListener,
        SelectTopicFragment.SelectTopicListener, TestTimingsFragment.TestTimingsListener, PracticeTestQuestionPaperFragment.QuestionPaperListener {

    /**
     * Both are passed into TestTypeFragment each time the type step is shown.
     */
    private var batchList: ArrayList<BatchBaseModel>? = null
    private var selectedBatch: BatchBaseModel? = null
    /**
     * subjectList and selectedSubject are the inputs of SelectChapterFragment; both are reset to
     * null whenever the chosen subject id changes, so the chapter step never gets a list from
     * another subject.
     */
    private var subjectList: ArrayList<NameId>? = null
    private var selectedSubject: Selectable? = null
    /**
     * Last subject picked, either by the user or automatically when the batch has exactly one
     * subject; the back-stack listener puts it back into the subject list fragment.
     */
    private var pendingSubject: Selectable? = null
    /**
     * topicList, selectedTopics, selectedChapter and selectedChapterName are the inputs of
     * SelectTopicFragment and are cleared together when a different chapter is chosen.
     */
    private var topicList: ArrayList<Topic>? = null
    private var selectedTopics: ArrayList<Topic>? = null
    private var selectedChapter: Selectable? = null
    private var selectedChapterName: String? = null

    /**
     * dateCalendar and timeCalendar are merged into one timestamp by onTimingsSaved for offline,
     * practice and non-CMS online tests; startTimeCalendar, endTimeCalendar and resultTimeCalendar
     * are written into the test only for CLP_CMS and TB_CMS online tests. All five go back into
     * TestTimingsFragment when the timings step is shown again.
     */
    private var dateCalendar: Calendar? = null
    private var timeCalendar: Calendar? = null
    private var startTimeCalendar: Calendar? = null
    private var endTimeCalendar: Calendar? = null
    private var resultTimeCalendar: Calendar? = null

    /**
     * Set to true only by checkFacultyAccess and never reset there; decides whether a batch with
     * no subjects gets the dialog for adding batch details or an access error.
     */
    private var hasFullAccess: Boolean = false

    /**
     * Attachments reported for the question-paper step; entries whose url is blank are treated as
     * local files still waiting to be uploaded.
     */
    private var attachments: ArrayList<Attachment>? = null

    /**
     * totalMarks, partialMarks and questionCount must all be non-null before
     * createTestWithAttachments sends anything; negativeMarks defaults to 0.0 instead.
     */
    private var totalMarks: Double? = null
    private var negativeMarks: Double = 0.0
    private var partialMarks: Double? = null
    private var questionCount: Int? = null
    /**
     * Set by openCmsWebview and not cleared by any method here; from then on the practice submit
     * goes through createCmsTest with cmsStartValue and cmsEndValue.
     */
    private var cmsSelected: Boolean = false
    private var cmsStartValue: Int? = null
    private var cmsEndValue: Int? = null

    @Inject
    lateinit var presenter: CreateTestPresenter<CreateTestView>

    /**
     * Holds the latest transaction; each show method begins and commits a new one, so this is
     * never reused across steps.
     */
    private var fragmentTransaction: FragmentTransaction? = null
    /**
     * Kept so the next showSubjectFragment can unregister it; otherwise each visit to the subject
     * step would leave another listener tied to an older fragment instance.
     */
    private var subjectBackStackListener: FragmentManager.OnBackStackChangedListener? = null
    /**
     * Tag of the step last shown; read by handleBackNavigation, both menu callbacks and the
     * attachment methods, and null until initTestData shows the first step.
     */
    private var currentFragmentTag: String? = null
    private var toolbar: Toolbar? = null
    /**
     * batch comes from the launching intent; test is created in initTestData and replaced by the
     * models that fragments and the presenter send back.
     */
    private var batch: BatchBaseModel? = null
    private var test: TestBaseModel? = null

    /**
     * Copied into the test only on the CLP_CMS and TB_CMS save path; stays 1 unless the timings
     * step reports another value.
     */
    private var attempts: Long = 1

    /**
     * Filled by setSubjects; its size picks the path for non-offline, non-practice tests: zero
     * stops the flow, one skips the subject step, more shows it.
     */
    private var subjects: ArrayList<NameId> = arrayListOf()

    companion object;


    /**
     * Uses replace with addToBackStack, so the previous step leaves the container but stays on the
     * back stack; the topic fragment receives the stored topic fields, which are null after a
     * chapter change.
     */
    private fun showTopicFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val selectTopicFragment = SelectTopicFragment.newInstance(test, topicList, selectedTopics, selectedChapter,
                selectedChapterName)
        fragmentTransaction?.replace(R.id.frame_layout, selectTopicFragment, SelectTopicFragment.TAG)?.addToBackStack(SelectTopicFragment.TAG)
        fragmentTransaction?.commit()
        currentFragmentTag = SelectTopicFragment.TAG
    }

    /**
     * This and the setters below only store values for later; nothing is redrawn or checked until
     * the upload and submit methods read them.
     */
    override fun setAttachments(attachments: ArrayList<Attachment>) {
        this.attachments = attachments
    }

    override fun setTotalMarks(totalMarks: Double) {
        this.totalMarks = totalMarks
    }

    override fun setNegativeMarks(negativeMarks: Double) {
        this.negativeMarks = negativeMarks
    }

    override fun setPartialMarks(partialMarks: Double) {
        this.partialMarks = partialMarks
    }

    override fun setQuestionCount(questionCount: Int) {
        this.questionCount = questionCount
    }

    /**
     * Records the CMS range before launching so createTestWithAttachments later takes the
     * createCmsTest branch; request code 101 is matched in onActivityResult, where a returned
     * test-listing state finishes the wizard.
     */
    override fun openCmsWebview(webViewUrl: String, startValue: Int, endValue: Int) {
        cmsSelected = true
        cmsStartValue = startValue
        cmsEndValue = endValue
        startActivityForResult(Intent(this, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", webViewUrl), 101)
    }

    /**
     * Passes all five stored calendars, null ones included, together with the batch and the test
     * being built.
     */
    private fun showTimingsFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val testTimingsFragment = TestTimingsFragment.newInstance(batch,
                test, dateCalendar, timeCalendar, startTimeCalendar, endTimeCalendar, resultTimeCalendar, false)
        fragmentTransaction?.replace(R.id.frame_layout, testTimingsFragment, TestTimingsFragment.TAG)?.addToBackStack(TestTimingsFragment.TAG)
        fragmentTransaction?.commit()
        currentFragmentTag = TestTimingsFragment.TAG
    }

    /**
     * Gets subjectList and selectedSubject, which are null right after the subject changed.
     */
    private fun showChapterFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val selectChapterFragment = SelectChapterFragment.newInstance(test, subjectList, selectedSubject)
        fragmentTransaction?.replace(R.id.frame_layout, selectChapterFragment, SelectChapterFragment.TAG)?.addToBackStack(SelectChapterFragment.TAG)
        fragmentTransaction?.commit()
        currentFragmentTag = SelectChapterFragment.TAG
    }

    /**
     * Builds a new selector over subjects on every visit; its done listener goes to
     * onSubjectSelected, and a back-stack listener re-applies pendingSubject while this step is
     * current.
     */
    private fun showSubjectFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val subjectFragment = SelectSingleItemFragment.newInstance(subjects, false, true)
        subjectFragment.doneListener = SelectionListener {
            onSubjectSelected(subjectFragment, this)
        }
        // Removing the old listener first leaves only the one bound to the newest fragment
        // instance registered.
        subjectBackStackListener?.let { supportFragmentManager.removeOnBackStackChangedListener(it) }
        val backStackListener = FragmentManager.OnBackStackChangedListener {
            restoreSubjectSelection(this, subjectFragment)
        }
        subjectBackStackListener = backStackListener
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)
        fragmentTransaction?.replace(R.id.frame_layout, subjectFragment, SelectSingleItemFragment.TAG)?.addToBackStack(SelectSingleItemFragment.TAG)
        fragmentTransaction?.commit()
        currentFragmentTag = SelectSingleItemFragment.TAG
    }


    /**
     * The literal tag here is matched by handleBackNavigation, onActivityResult,
     * countUploadedAttachments, uploadAttachments and submitAttachmentsIfPractice, so it has to
     * change in all of them together.
     */
    private fun showQuestionPaperFragment() {
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, PracticeTestQuestionPaperFragment.newInstance(batch), "PracticeTestQuestionPaperFragment").addToBackStack("PracticeTestQuestionPaperFragment").commit()
        currentFragmentTag = "PracticeTestQuestionPaperFragment"
    }

    /**
     * Receives the batch list and selected batch held in fields, so a revisit sees the same batch
     * choice.
     */
    private fun showTestTypeFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val testTypeFragment = TestTypeFragment.newInstance(test, batchList, selectedBatch, false, -1)
        fragmentTransaction?.replace(R.id.frame_layout, testTypeFragment, TestTypeFragment.TAG)?.addToBackStack(TestTypeFragment.TAG)
        fragmentTransaction?.commit()
        currentFragmentTag = TestTypeFragment.TAG
    }

    /**
     * The timing callbacks only store calendars; nothing is written into the test until
     * onTimingsSaved.
     */
    override fun onEndTimeChanged(endTimeCalendar: Calendar) {
        this.endTimeCalendar = endTimeCalendar
    }

    override fun onResultTimeChanged(resultTimeCalendar: Calendar) {
        this.resultTimeCalendar = resultTimeCalendar
    }

    // The timings step reports the time of day of an offline test here; onTimeChanged brings the
    // start of an online test's window.
    override fun onStartTimeChanged(timeCalendar: Calendar) {
        this.timeCalendar = timeCalendar
    }

    /**
     * Written straight into the test and ignored while test is null; trackTestCreated later reads
     * sendSMS to choose its event.
     */
    override fun onSendSmsChanged(isNotifyViaSMS: Boolean) {
        test?.sendSMS = isNotifyViaSMS
    }

    override fun onResultCheckChanged(resultCheck: Int) {
        test?.resultCheck = resultCheck
    }

    /**
     * Read only by the CLP_CMS and TB_CMS branch of onTimingsSaved.
     */
    override fun onNumberOfAttemptsChanged(attempt: Long) {
        this.attempts = attempt
    }

    /**
     * The boolean is stored as 1 for true and 0 for false in resultSMS.
     */
    override fun onRemindSmsChanged(isRemindViaSMS: Boolean) {
        if (isRemindViaSMS) {
            test?.resultSMS = 1
        } else {
            test?.resultSMS = 0
        }
    }

    override fun onDateChanged(dateCalendar: Calendar) {
        this.dateCalendar = dateCalendar
    }

    override fun onTimeChanged(startTimeCalendar: Calendar) {
        this.startTimeCalendar = startTimeCalendar
    }

    /**
     * The chapter counts as unchanged only when the current test already has a non-null
     * chapterName and both name and id match; a first pick (name still null) or the same name with
     * another id clears all topic state so the topic step starts empty. The incoming test then
     * replaces the stored one.
     */
    override fun onChapterSelectedForTest(test: TestBaseModel) {
        val currentTest = this.test
        val sameChapter =
            currentTest?.chapterName != null &&
                currentTest.chapterName == test.chapterName &&
                currentTest.chapterId == test.chapterId

        if (!sameChapter) {
            setSelectedTopics(null)
            setTopicList(null)
            setSelectedChapter(null)
            setChapterName(null)
        }

        this.test = test
        setToolbarTitle(getString(R.string.select_topic))
        showTopicFragment()
    }

    /**
     * Stores the test first so every next step gets the chosen type, then branches: offline to
     * timings, practice to the question paper, any other value to the subject path.
     */
    override fun onTestTypeSelected(test: TestBaseModel) {
        this.test = test
        if (test.testType == AppConstants.TestType.Offline.value) {
            setToolbarTitle(getString(R.string.select_test_time))
            showTimingsFragment()
        } else if (test.testType == AppConstants.TestType.Practice.value) {
            setToolbarTitle(getString(R.string.upload_que_paper))
            showQuestionPaperFragment()
        } else {
            // One subject is chosen automatically and the subject step is skipped; more than one
            // shows the subject list; none falls to the missing-details dialog.
            if (subjects.size > 0) {
                if (subjects.size == 1) {
                    val firstSubject = subjects[0]
                    pendingSubject = firstSubject
                    firstSubject?.let {
                        // Compared before subjectId is overwritten: for example a test seeded with
                        // batch subject 7 and an only subject of id 7 keeps its chapter state,
                        // while id 9 clears it.
                        val subjectUnchanged = this.test?.subjectId == it.itemId.toInt()
                        this.test?.subjectId = it.itemId.toInt()
                        this.test?.subjectName = it.itemName
                        if (!subjectUnchanged) {
                            setSelectedSubject(null)
                            setSubjectList(null)
                        }
                    }
                    setToolbarTitle(getString(R.string.select_chapter))
                    showChapterFragment()
                } else {
                    setToolbarTitle(getString(R.string.select_subject))
                    showSubjectFragment()
                }
            } else {
                // The positive button opens UpdateBatchActivity with request code 9432, whose
                // result is handled in onActivityResult; the negative button does nothing.
                val confirmDialog = ConfirmDialog(this, 4,
                        R.drawable.ic_delete_dialog, getString(R.string.missing_info),
                        getString(R.string.we_require_details_regarding_what_subjects),
                        getString(R.string.add_batch_details), object : ConfirmDialog.ConfirmDialogListener {
                    override fun onPositiveClick(from: Int) {
                        val intent = Intent(this@CreateTestActivity, UpdateBatchActivity::class.java)
                        intent.putExtra("param_batch_details", batch)
                        intent.putExtra("OPEN_FROM_SETTINGS", false)
                        startActivityForResult(intent, 9432)
                    }

                    override fun onNegativeClick(from: Int) {}
                }, true, getString(R.string.cancel), true)

                // Users without hasFullAccess get the faculty access error instead and stay on the
                // type step.
                if (hasFullAccess) {
                    confirmDialog.show()
                } else {
                    showError(R.string.faculty_access_error)
                }
            }
        }
    }

    /**
     * Copies into the existing list instead of replacing it, then invalidates the menu because the
     * step labels depend on subjects.size.
     */
    override fun setSubjects(list: ArrayList<NameId>) {
        this.subjects.clear()
        this.subjects.addAll(list)
        invalidateOptionsMenu()
    }

    override fun setSubjectList(subjectList: ArrayList<NameId>?) {
        this.subjectList = subjectList
    }

    override fun setBatchList(batches: ArrayList<BatchBaseModel>) {
        this.batchList = batches
    }

    override fun setSelectedSubject(selectedSubject: Selectable?) {
        this.selectedSubject = selectedSubject
    }

    override fun setSelectedTopics(selectedTopics: ArrayList<Topic>?) {
        this.selectedTopics = selectedTopics
    }

    override fun setTopicList(topicList: ArrayList<Topic>?) {
        this.topicList = topicList
    }

    override fun setSelectedChapter(topic: Selectable?) {
        this.selectedChapter = topic
    }

    override fun setSelectedBatch(selectedBatch: BatchBaseModel) {
        this.selectedBatch = selectedBatch
    }

    /**
     * Also resets the title to the type-step title.
     */
    override fun setTestType(testType: Int) {
        test?.testType = testType
        setToolbarTitle(getString(R.string.assign_test))
    }

    /**
     * Installs the toolbar as action bar again on every call, restoring the back arrow and up
     * button; AppCompat's setSupportActionBar also invalidates the options menu, so the step label
     * is recomputed after title changes.
     */
    private fun setToolbarTitle(title: String) {
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun setChapterName(chapterName: String?) {
        this.selectedChapterName = chapterName
    }

    /**
     * Share data may be null and is passed through unchanged to the caller.
     */
    override fun onTestCreated(createdTest: TestBaseModel, data: AppSharingData?) {
        finishWithTestAssigned(createdTest, data)
    }

    /**
     * The returned test replaces the local one; PRO_PROFS tests get the deadline title, all others
     * the start and end title, and both go to the timings step.
     */
    override fun onTestUpdated(test: TestBaseModel) {
        this.test = test
        if (this.test?.onlineTestType == AppConstants.OnlineTestType.PRO_PROFS.value) {
            setToolbarTitle(getString(R.string.select_deadline))
        } else {
            setToolbarTitle(getString(R.string.select_start_end_time))
        }
        showTimingsFragment()
    }

    /**
     * super is not called, so the framework never pops the back stack itself; handleBackNavigation
     * chooses the previous step.
     */
    override fun onBackPressed() {
        handleBackNavigation()
    }

    /**
     * Goes back by pushing a new instance of the previous step, which is itself added to the back
     * stack, rather than popping; from the type step it finishes the activity. Chapter returns to
     * the subject list only when there is more than one subject, and timings returns to the type
     * step for offline tests and to topics otherwise. A tag matched by no branch, such as null,
     * makes back do nothing.
     */
    private fun handleBackNavigation() {
        if (currentFragmentTag == TestTypeFragment.TAG) {
            finish()
        } else if (currentFragmentTag == SelectSingleItemFragment.TAG || (currentFragmentTag == SelectChapterFragment.TAG && subjects.size <= 1)) {
            showTestTypeFragment()
            currentFragmentTag = TestTypeFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        } else if (currentFragmentTag == SelectChapterFragment.TAG && subjects.size > 1) {
            setToolbarTitle(getString(R.string.select_subject))
            currentFragmentTag = SelectSingleItemFragment.TAG
            showSubjectFragment()
        } else if (currentFragmentTag == SelectTopicFragment.TAG) {
            showChapterFragment()
            currentFragmentTag = SelectChapterFragment.TAG
            setToolbarTitle(getString(R.string.select_chapter))
        } else if (currentFragmentTag == TestTimingsFragment.TAG) {
            if (test?.testType == AppConstants.TestType.Offline.value) {
                showTestTypeFragment()
                currentFragmentTag = TestTypeFragment.TAG
                setToolbarTitle(getString(R.string.assign_test))
            } else {
                showTopicFragment()
                currentFragmentTag = SelectTopicFragment.TAG
                setToolbarTitle(getString(R.string.select_topic))
            }
        } else if (currentFragmentTag == "PracticeTestQuestionPaperFragment") {
            showTestTypeFragment()
            currentFragmentTag = TestTypeFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        }
    }

    /**
     * Two ways of building times: CLP_CMS and TB_CMS online tests store separate start, end and
     * optional result times plus attempts, while every other test merges date and time into one
     * value. Both end in presenter.updateTest.
     */
    override fun onTimingsSaved() {
        if (test?.testType == AppConstants.TestType.Online.value) {
            if (test?.onlineTestType == AppConstants.OnlineTestType.CLP_CMS.value || test?.onlineTestType == AppConstants.OnlineTestType.TB_CMS.value) {
                startTimeCalendar?.time?.let { time -> test?.startTime = DateUtils.formatDate(time.time) }
                endTimeCalendar?.time?.let { time -> test?.endTime = DateUtils.formatDate(time.time) }
                // A result time is sent only when resultCheck is YES and a calendar exists;
                // otherwise it is set to null so an earlier value is not kept.
                if (test?.resultCheck == AppConstants.YesNo.YES.value && resultTimeCalendar != null) {
                    resultTimeCalendar?.time?.let { time -> test?.resultTime = DateUtils.formatDate(time.time) }
                } else test?.resultTime = null
                test?.numberOfAttempts = attempts
                presenter.updateTest(test)
                return
            }
        }
        // Copies only hour and minute from timeCalendar into dateCalendar in place, keeping its
        // seconds; a date at midnight with a time pick of 14:30 becomes that date at 14:30. A null
        // timeCalendar leaves the date's own time.
        dateCalendar?.apply {
            timeCalendar?.let {
                set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                set(Calendar.MINUTE, it.get(Calendar.MINUTE))
            }
        }
        dateCalendar?.time?.let { time ->
            val timeString = DateUtils.formatDate(time.time)
            // For non-CMS online tests the merged moment is the end time; for offline and practice
            // tests it is the start time.
            if (test?.testType == AppConstants.TestType.Online.value) {
                test?.endTime = timeString
            } else {
                test?.startTime = timeString
            }
        }

        presenter.updateTest(test)
    }

    /**
     * Leaves before injection when the batch extra is missing, so the presenter is never attached
     * in that case; injectDependencies has to run before initTestData because initTestData reads
     * the presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_batch)
        if (intent == null || intent.getParcelableExtra<BatchBaseModel>("param_batch_details") == null) {
            showMessage(R.string.error_creating_test)
            finish()
            return
        }
        batch = intent.getParcelableExtra("param_batch_details")

        injectDependencies()
        initTestData()
    }

    /**
     * Picks option_1's label from the test type and currentFragmentTag: offline uses the two-step
     * strings, practice and single-subject cases the four-step strings, and online with several
     * subjects the five-step strings. Combinations with no match keep the inflated title.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        val menu1 = menu.findItem(R.id.option_1)
        if (test?.testType == AppConstants.TestType.Offline.value) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_2)
            } else {
                menu1.title = getString(R.string.step_2_2)
            }
        } else if (test?.testType == AppConstants.TestType.Practice.value) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_4)
            } else {
                menu1.title = getString(R.string.step_2_4)
            }
        } else if (subjects.size == 1) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_4)
            } else if (currentFragmentTag == SelectChapterFragment.TAG) {
                menu1.title = getString(R.string.step_2_4)
            } else if (currentFragmentTag == SelectTopicFragment.TAG) {
                menu1.title = getString(R.string.step_3_4)
            } else if (currentFragmentTag == TestTimingsFragment.TAG) {
                menu1.title = getString(R.string.step_4_4)
            }
        } else if (test?.testType == AppConstants.TestType.Online.value) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_5)
            } else if (currentFragmentTag == SelectSingleItemFragment.TAG) {
                menu1.title = getString(R.string.step_2_5)
            } else if (currentFragmentTag == SelectChapterFragment.TAG) {
                menu1.title = getString(R.string.step_3_5)
            } else if (currentFragmentTag == SelectTopicFragment.TAG) {
                menu1.title = getString(R.string.step_4_5)
            } else if (currentFragmentTag == TestTimingsFragment.TAG) {
                menu1.title = getString(R.string.step_5_5)
            }
        } else if (test?.testType == AppConstants.TestType.Practice.value) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_4)
            }
        }
        return true
    }

    /**
     * The toolbar up button shares the back logic, so both move through the same steps.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {
                handleBackNavigation()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs after onCreateOptionsMenu on each refresh and repeats the choice, but tests the
     * single-subject case before practice, so where both set a label this one wins.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menu1 = menu.findItem(R.id.option_1)
        if (test?.testType == AppConstants.TestType.Offline.value) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_2)
            } else {
                menu1.title = getString(R.string.step_2_2)
            }
        } else if (subjects.size == 1) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_4)
            } else if (currentFragmentTag == SelectChapterFragment.TAG) {
                menu1.title = getString(R.string.step_2_4)
            } else if (currentFragmentTag == SelectTopicFragment.TAG) {
                menu1.title = getString(R.string.step_3_4)
            } else if (currentFragmentTag == TestTimingsFragment.TAG) {
                menu1.title = getString(R.string.step_4_4)
            }
        } else if (test?.testType == AppConstants.TestType.Online.value) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_5)
            } else if (currentFragmentTag == SelectSingleItemFragment.TAG) {
                menu1.title = getString(R.string.step_2_5)
            } else if (currentFragmentTag == SelectChapterFragment.TAG) {
                menu1.title = getString(R.string.step_3_5)
            } else if (currentFragmentTag == SelectTopicFragment.TAG) {
                menu1.title = getString(R.string.step_4_5)
            } else if (currentFragmentTag == TestTimingsFragment.TAG) {
                menu1.title = getString(R.string.step_5_5)
            }
        } else if (test?.testType == AppConstants.TestType.Practice.value) {
            if (currentFragmentTag == TestTypeFragment.TAG) {
                menu1.title = getString(R.string.step_1_4)
            } else if (currentFragmentTag == SelectSingleItemFragment.TAG) {
                menu1.title = getString(R.string.step_2_4)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The practice type falls into the offline label; the type events need a tracker, while the
     * SMS events are logged whether or not one exists.
     */
    override fun trackTestCreated(test: TestBaseModel) {
        if (AnalyticsManager.instance().getTracker(this) != null) {
            if (test.testType == AppConstants.TestType.Online.value) {
                AppConstants.logEvent("Online Test Create")
            } else {
                AppConstants.logEvent("Offline Test Create")
            }
        }
        if (test.sendSMS) {
            AppConstants.logEvent("Test create SMS")
            AppConstants.logEventWithContext(this, "Test create SMS")
        } else {
            AppConstants.logEvent("Test create NON SMS")
            AppConstants.logEventWithContext(this, "Test create NON SMS")
        }
    }

    /**
     * Analytics run only when presenter.hasTutorAccess() is true; online events carry the
     * environment "Real Time" for TB_CMS and "Default" otherwise. The result intent carries the
     * test under param_test and the share data, which may be null.
     */
    private fun finishWithTestAssigned(test: TestBaseModel, shareAbilityData: AppSharingData?) {
        if (presenter.hasTutorAccess()) {
            when (test.testType) {
                AppConstants.TestType.Online.value -> {
                    val testType = if (test.onlineTestType == AppConstants.OnlineTestType.TB_CMS.value) "Real Time" else "Default"
                    logTestEvent(testEvent = "batch_online_test_assign", batch = batch, testEnvironmentType = testType)
                }
                AppConstants.TestType.Offline.value -> {
                    logTestEvent(testEvent = "batch_class_test_assign", batch = batch)
                }
            }
        }
        if (test.testType == AppConstants.TestType.Practice.value && presenter.hasTutorAccess()) {
            EngagementEventTracker.trackEvent("DPP_assigned", hashMapOf(), this)
        }

        showToast(getString(R.string.test_assigned_successfully))
        val intent = Intent()
        intent.putExtra("param_test", test)
        intent.putExtra("PARAM_SHAREABILITY_DATA", shareAbilityData)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Any exception while building properties or tracking is logged and swallowed, so analytics
     * cannot stop the wizard from finishing; with a null batch only the environment type is sent.
     */
    private fun logTestEvent(testEvent: String, batch: BatchBaseModel? = null, testEnvironmentType: String? = null) {
        try {
            val customProperties = hashMapOf<String, Any>()
            batch?.let {
                customProperties["batch_id"] = it.batchId
                customProperties["batch_name"] = it.name.orEmpty()
                customProperties["tutor_id"] = presenter.dataManager.getTutorId()
            }
            testEnvironmentType?.let {
                customProperties["test_environment_type"] = it
            }
            AnalyticsEventTracker.trackEvent(testEvent, customProperties, this)
        } catch (ex: Exception) {
            ErrorLogger.logException(ex)
        }
    }

    /**
     * Order matters: views are bound, then the presenter is injected, then the view is attached so
     * presenter callbacks have a target.
     */
    private fun injectDependencies() {
        setUnBinder(ButterKnife.bind(this))
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * The new test is seeded from the presenter's user id and tutor name and from the batch, so
     * subjectId starts as the batch's subject; the type step is shown before batch settings and
     * details are requested.
     */
    private fun initTestData() {
        toolbar = findViewById(co.valmera.app.R.id.toolbar)
        test = TestBaseModel()
        test?.userId = presenter.getUserId()
        test?.tutorName = presenter.getTutorName()
        test?.batchCode = batch?.batchCode
        test?.batchName = batch?.name
        test?.subjectName = batch?.subjectName
        batch?.let {
            test?.subjectId = it.subjectId
            test?.batchId = it.batchId
            setSelectedBatch(it)
        }
        setToolbarTitle(getString(R.string.assign_test))
        showTestTypeFragment()

        presenter.fetchBatchSettings(batch?.batchCode)
        batch?.let {
            presenter.fetchBatchDetails(it.batchId, it.courseId)
        }
    }

    /**
     * Grants access when the current user id matches any owner id, or when any co-owner entry's
     * type equals the text_batch_caps string ignoring case; it only ever sets true.
     */
    override fun checkFacultyAccess(batchSettings: BatchSettingsModel.BatchSettings) {
        for (owner in batchSettings.owner) {
            if (presenter.getUserId() == owner.id) {
                hasFullAccess = true
            }
        }
        for (batchCoowner in batchSettings.batchCoownerSettings) {
            if (batchCoowner.type.equals(getString(R.string.text_batch_caps), ignoreCase = true)) {
                hasFullAccess = true
            }
        }
    }

    /**
     * Every result is first forwarded to the practice fragment when one exists, before this
     * activity checks its own request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val practiceFragment = supportFragmentManager.findFragmentByTag("PracticeTestQuestionPaperFragment")
        practiceFragment?.onActivityResult(requestCode, resultCode, data)
        // After the batch editor returns 12311, the new batch code is copied into batch and test
        // only if CommonUtils.isValid accepts it, and batch details are fetched again either way.
        if (requestCode == 9432 && resultCode == 12311) {
            data?.getParcelableExtra<BatchBaseModel>("param_batch_details")?.let {
                if (CommonUtils.isValid(it.batchCode)) {
                    batch?.batchCode = it.batchCode
                    test?.batchCode = it.batchCode
                }
            }
            batch?.let {
                presenter.fetchBatchDetails(it.batchId, it.courseId)
            }
        }
        // Result of the CMS webview; only the test-listing state finishes the wizard, with no
        // share data.
        if (requestCode == 101 && data != null) {
            val state = data.getStringExtra("PARAM_TEST_STATE")
            if (state == AppConstants.TestScreen.TEST_LISTING_SCREEN.value) {
                test?.let {
                    finishWithTestAssigned(it, null)
                }
            }
        }
    }

    /**
     * An empty selection shows a message and stays on the subject step; otherwise it applies the
     * same subject-change rule as the single-subject path and moves to chapters.
     */
    private fun onSubjectSelected(subjectFragment: SelectSingleItemFragment, activity: CreateTestActivity) {
        val selectedItem = subjectFragment.getSelectedItem()
        selectedItem?.let {
            activity.pendingSubject = it
            val subjectUnchanged = activity.test?.subjectId == it.itemId.toInt()
            activity.test?.subjectId = it.itemId.toInt()
            activity.test?.subjectName = it.itemName
            if (!subjectUnchanged) {
                activity.setSelectedSubject(null)
                activity.setSubjectList(null)
            }
            activity.setToolbarTitle(activity.getString(R.string.select_chapter))
            activity.showChapterFragment()
        } ?: activity.showMessage(R.string.please_select_subject)
    }

    /**
     * Acts only while the subject step is current, re-applying pendingSubject to the fragment
     * instance captured when the listener was created.
     */
    private fun restoreSubjectSelection(activity: CreateTestActivity, subjectFragment: SelectSingleItemFragment) {
        if (activity.currentFragmentTag == SelectSingleItemFragment.TAG) {
            activity.pendingSubject?.let {
                subjectFragment.setSelectedItem(it)
            }
        }
    }

    /**
     * Returns an empty list when no attachments have been reported.
     */
    private fun getLocalAttachmentPaths(): ArrayList<String> {
        val attachmentsToUpload = ArrayList<String>()
        attachments?.let {
            attachmentsToUpload.addAll(getLocalPathsOfUnuploaded(it))
        }
        return attachmentsToUpload
    }

    /**
     * Only attachments whose url is blank or whitespace count as not uploaded; for three
     * attachments where one has a blank url, one local path is returned.
     */
    private fun getLocalPathsOfUnuploaded(mAttachments: ArrayList<Attachment>): ArrayList<String> {
        val localPaths = ArrayList<String>()
        for (attachment in mAttachments) {
            val url = attachment.url
            if (url.trim().isEmpty()) {
                localPaths.add(attachment.localPath)
            }
        }
        return localPaths
    }

    /**
     * Paths whose file does not exist are skipped; the first existing file that fails
     * ErrorLogger.isFileSizeValid makes the result false.
     */
    private fun areFilesValid(filePaths: ArrayList<String>): Boolean {
        for (filePath in filePaths) {
            val file = File(filePath)
            if (file.exists()) {
                if (!ErrorLogger.isFileSizeValid(file)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * The count appears only in the partial message: 2 gives "2 " followed by the
     * x_files_failed_to_upload string. Try again calls uploadAttachments, which gathers the
     * still-pending local paths again; dismiss does nothing.
     */
    private fun showUploadFailureDialog(countUploaded: Int, isAllAttachments: Boolean) {
        val message: String = if (isAllAttachments) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            countUploaded.toString() + " " + getString(R.string.x_files_failed_to_upload)
        }
        val dialog = ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            message,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(from: Int) {
                    uploadAttachments()
                }

                override fun onNegativeClick(from: Int) {}
            },
            true,
            getString(R.string.dismiss),
            true
        )
        dialog.show()
    }

    /**
     * Counts entries whose isUploaded equals 2, and callers treat any nonzero count as a failure;
     * each entry is also pushed into the practice fragment while it is visible.
     */
    private fun countUploadedAttachments(mAttachments: ArrayList<Attachment>): Int {
        var uploadedCount = 0
        for (attachment in mAttachments) {
            if (attachment.isUploaded == 2) {
                uploadedCount++
            }
            val practiceFragment =
                supportFragmentManager.findFragmentByTag("PracticeTestQuestionPaperFragment") as? PracticeTestQuestionPaperFragment
            if (practiceFragment != null && practiceFragment.isVisible) {
                practiceFragment.updateAttachment(attachment)
            }
        }
        return uploadedCount
    }

    /**
     * Submits only from the question-paper step and only with at least one attachment; otherwise
     * nothing happens.
     */
    private fun submitAttachmentsIfPractice(uploadedAttachments: ArrayList<Attachment>) {
        if (currentFragmentTag == "PracticeTestQuestionPaperFragment" && uploadedAttachments.size > 0) {
            createTestWithAttachments(uploadedAttachments)
        }
    }

    /**
     * Returns without any message when total marks, partial marks or question count are missing,
     * and on the CMS path also when the range is missing.
     */
    private fun createTestWithAttachments(attachments: ArrayList<Attachment>) {
        val negMarks = if (negativeMarks == 0.0) 0.0 else negativeMarks
        val total = totalMarks ?: return
        val partial = partialMarks ?: return
        val count = questionCount ?: return
        if (!cmsSelected) {
            presenter.createTest(attachments, test, total, negMarks, partial, count)
        } else {
            val startValue = cmsStartValue ?: return
            val endValue = cmsEndValue ?: return
            presenter.createCmsTest(attachments, test, total, negMarks, partial, count, startValue, endValue)
        }
    }

    /**
     * New local files are size-checked and uploaded before the test is sent; with no local files
     * the stored attachments are submitted directly.
     */
    override fun onUploadClicked() {
        var localAttachmentPaths = ArrayList<String>()
        if (currentFragmentTag != null) {
            localAttachmentPaths = getLocalAttachmentPaths()
        }

        if (localAttachmentPaths.size > 0) {
            if (areFilesValid(localAttachmentPaths)) {
                val len = localAttachmentPaths.size
                val attachmentUploadDialog = AttachmentUploadDialog(this, localAttachmentPaths, presenter.dataManager, object : AttachmentUploadDialog.AttachmentUploadListener {
                    override fun onUploadCancelled() {
                        showMessage(R.string.attachment_upload_cancelled)
                    }

                    // The count is compared with len, the number of paths sent: 3 sent and 3
                    // counted gives the all-files message, 1 counted gives the partial message,
                    // and 0 submits the returned list.
                    override fun onUploadCompleted(attachmentsArray: ArrayList<Attachment>) {
                        val countUploaded = countUploadedAttachments(attachmentsArray)
                        if (countUploaded > 0) {
                            if (countUploaded == len) {
                                showUploadFailureDialog(countUploaded, true)
                            } else {
                                showUploadFailureDialog(countUploaded, false)
                            }
                        } else {
                            submitAttachmentsIfPractice(attachmentsArray)
                        }
                    }
                })
                attachmentUploadDialog.show()
            } else {
                showMessage(R.string.file_should_be_1kb_40mb)
            }
        } else {
            attachments?.let {
                submitAttachmentsIfPractice(it)
            }
        }
    }

    /**
     * Retry path: paths are gathered only on the question-paper step, file sizes are not checked
     * again, and any nonzero count shows the partial wording.
     */
    private fun uploadAttachments() {
        var localAttachmentPaths = ArrayList<String>()
        if (currentFragmentTag == "PracticeTestQuestionPaperFragment") {
            localAttachmentPaths = getLocalAttachmentPaths()
        }

        if (localAttachmentPaths.size > 0) {
            val attachmentUploadDialog = AttachmentUploadDialog(this, localAttachmentPaths, presenter.dataManager, object : AttachmentUploadDialog.AttachmentUploadListener {
                override fun onUploadCancelled() {
                    showMessage(R.string.attachment_upload_cancelled)
                }

                override fun onUploadCompleted(attachmentsArray: ArrayList<Attachment>) {
                    val countUploaded = countUploadedAttachments(attachmentsArray)
                    if (countUploaded > 0) {
                        showUploadFailureDialog(countUploaded, false)
                    } else {
                        submitAttachmentsIfPractice(attachmentsArray)
                    }
                }
            })
            attachmentUploadDialog.show()
        } else {
            attachments?.let {
                submitAttachmentsIfPractice(it)
            }
        }
    }
}
