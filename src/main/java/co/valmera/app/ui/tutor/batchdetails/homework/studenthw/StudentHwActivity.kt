/*
 * Shows a tutor one student's homework submission and lets the tutor set its status, write
 * remarks, attach photos, documents and voice notes, and save the result. The activity reads three
 * ids from its intent, attaches the presenter, builds the adapters and bottom sheets, and then
 * asks the presenter for the student's data; studentDetailLoaded fills the screen and sorts
 * existing remark attachments into the photo, document and audio lists. New files come back
 * through onActivityResult or from the recorder and are appended to those same lists. On save,
 * files without a URL are uploaded first through AttachmentUploadDialog, the lists are refreshed
 * with the returned attachments, and only then does buildRequestBody go to presenter.submitStatus.
 * The presenter answers through onStatusSaved or onSaveSuccess, and both end by finishing with
 * RESULT_OK.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkAttachmentAdapter
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentsAdapter

import com.airbnb.lottie.LottieAnimationView
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile

import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes

import co.valmera.app.data.DataManager
import co.valmera.app.ui.common.attachment.AttachmentUploadDialog
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.HomeworkStudentPresenter
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.HomeworkStudentView
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AudioFileHelper
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.PermissionEvent

import java.io.File
import java.util.HashSet
import java.util.Locale

import javax.inject.Inject

/**
 * Acts as the presenter's view and as the listener for the adapter of the student's answers. All
 * screen state lives in plain fields. The three attachment lists are the source of truth for the
 * request body, while saveEnabled decides whether the save button does anything.
 */
class StudentHwActivity : BaseActivity(), HomeworkStudentView,
    AttachmentsAdapter.Listener {

    /**
     * Injected in injectDependencies, so it must not be touched before that call in onCreate.
     */
    @Inject
    lateinit var presenter: HomeworkStudentPresenter<HomeworkStudentView>

    @Inject
    lateinit var dataManager: DataManager

    /**
     * Starts from the adapter item counts after the student's data loads. It goes down on removals
     * and up on finished recordings, but picked files do not change it. Only the pickers' maximum
     * selection count reads it.
     */
    private var attachmentCount: Int = 0
    private var photosAdapter: HomeworkAttachmentAdapter? = null
    private var docsAdapter: HomeworkAttachmentAdapter? = null
    private var audioAdapter: HomeworkAttachmentAdapter? = null
    private var attachSheet: BottomSheetDialog? = null
    private var statusSheet: BottomSheetDialog? = null
    /**
     * Wall-clock time in milliseconds when recording started; stopRecording uses it to discard
     * clips of one second or less.
     */
    private var recordStartTime: Long = 0
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Set only after MediaRecorder.start succeeds, so a failed start never leads to stop being
     * called on release.
     */
    private var isRecording = false
    private var recordingAnimation: LottieAnimationView? = null
    /**
     * Holds the output path of the clip being recorded until stopRecording either appends it to
     * audioList or drops it.
     */
    private var recordedAttachment: Attachment? = null

    /**
     * Starts at -1 but is always overwritten from the intent in onCreate before any use.
     */
    private var batchId: Int = -1
    private var hwId: Int = 0
    private var studentHwId: Int = 0
    /**
     * Cap on photos, documents and audio together. The attach button, the voice note entry and
     * both pickers check it.
     */
    private var maxAttachmentCount = 20

    /**
     * Status as loaded from the server, lowercased; updateSaveButton compares currentStatus with
     * it to tell whether anything changed.
     */
    private var savedStatus = ""
    /**
     * Remarks as loaded from the server; compared with remarks to detect an edit.
     */
    private var tutorRemarks = ""
    /**
     * Status the tutor has picked on screen. It starts equal to savedStatus and is sent as
     * "status" in the request.
     */
    private var currentStatus = ""
    private var remarks = ""
    /**
     * Photo attachments, both those already on the server (URL set) and those that are only local
     * (URL blank, waiting for upload).
     */
    private var photoList = ArrayList<Attachment>()
    private var docList = ArrayList<Attachment>()
    private var audioList = ArrayList<Attachment>()

    private var answersAdapter: AttachmentsAdapter? = null
    /**
     * Gate for the save button click. The button view itself is left enabled in every branch, so
     * this flag is what actually blocks a save.
     */
    private var saveEnabled = false

    companion object {
        /**
         * Request codes handed to the permission events; their values only need to differ from
         * each other.
         */
        private const val REQUEST_CODE_GALLERY_PERMISSION = 1017
        private const val REQUEST_CODE_AUDIO_PERMISSION = 1019
        private const val REQUEST_CODE_DOCUMENT_PERMISSION = 1018
    }

    /**
     * All three ids are required. If any is missing, the activity finishes and returns before
     * injection, so the presenter is never attached and no request is made.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_hw)

        if (intent.hasExtra("PARAM_STUDENT_HW_ID") &&
            intent.hasExtra("PARAM_HW_ID") &&
            intent.hasExtra("PARAM_BATCH_ID")
        ) {
            // The getIntExtra defaults are never used, because hasExtra has just confirmed each
            // key is present.
            studentHwId = intent.getIntExtra("PARAM_STUDENT_HW_ID", 0)
            hwId = intent.getIntExtra("PARAM_HW_ID", 0)
            batchId = intent.getIntExtra("PARAM_BATCH_ID", 0)
        } else {
            finish()
            showToast(R.string.error_loading_homework_try_again)
            return
        }
        injectDependencies()
        setupViews()
    }

    /**
     * Detaches the presenter before the base teardown so that late presenter callbacks do not
     * reach a destroyed view.
     */
    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.detachView()
        super.onDestroy()
    }

    /**
     * Injection has to come first, because presenter and dataManager are lateinit and onAttach
     * dereferences the presenter.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Order matters here. setupRecyclerViews must create the three attachment adapters before
     * fetchStudentHomework, because studentDetailLoaded later dereferences them with !!.
     */
    private fun setupViews() {
        setupToolbar()

        // Set up adapters
        presenter.fetchAssignment(batchId.toString())
        // Starts with an empty list; studentDetailLoaded fills it through updateList once the
        // student's answers arrive.
        answersAdapter = AttachmentsAdapter(this, ArrayList(), batchId.toString(), this)
        answersAdapter?.setIds(hwId.toString(), studentHwId.toString())

        findViewById<RecyclerView>(R.id.rv_answers).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_answers).adapter = answersAdapter

        ViewCompat.setNestedScrollingEnabled(findViewById<EditText>(R.id.et_remarks), false)
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.rv_answers), false)
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.rv_attachments_photos), false)
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.rv_attachments_docs), false)
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.rv_attachments_audio), false)

        setupAttachSheet()
        setupStatusSheet()

        // Set up recycler views
        setupRecyclerViews()

        // Fetch student data
        presenter.fetchStudentHomework(hwId, studentHwId)

        // Set click listeners
        findViewById<TextView>(R.id.tv_answers_view_more).setOnClickListener {
            // View more and view less swap visibility and toggle the adapter between its collapsed
            // and expanded form.
            findViewById<TextView>(R.id.tv_answers_view_more).visibility = View.GONE
            findViewById<TextView>(R.id.tv_answers_view_less).visibility = View.VISIBLE
            answersAdapter?.setExpanded(true)
        }

        findViewById<TextView>(R.id.tv_answers_view_less).setOnClickListener {
            findViewById<TextView>(R.id.tv_answers_view_more).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_answers_view_less).visibility = View.GONE
            answersAdapter?.setExpanded(false)
        }

        findViewById<TextView>(R.id.tv_submitted).setOnClickListener {
            // Each status tab sets currentStatus, highlights itself, resets the other two tabs to
            // the outlined style, and then re-evaluates the save button.
            currentStatus = "submitted"
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_submitted), "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_approved), "#000000", "#000000")
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_rejected), "#000000", "#000000")
            findViewById<TextView>(R.id.tv_submitted).setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
            findViewById<TextView>(R.id.tv_approved).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            findViewById<TextView>(R.id.tv_rejected).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveButton()
        }

        findViewById<TextView>(R.id.tv_approved).setOnClickListener {
            currentStatus = "approved"
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_approved), "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_submitted), "#000000", "#000000")
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_rejected), "#000000", "#000000")
            findViewById<TextView>(R.id.tv_approved).setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
            findViewById<TextView>(R.id.tv_submitted).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            findViewById<TextView>(R.id.tv_rejected).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveButton()
        }

        findViewById<TextView>(R.id.tv_rejected).setOnClickListener {
            currentStatus = "rejected"
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_rejected), "#FFFFFF", "#FFFFFF")
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_approved), "#000000", "#000000")
            ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_submitted), "#000000", "#000000")
            findViewById<TextView>(R.id.tv_rejected).setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
            findViewById<TextView>(R.id.tv_approved).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            findViewById<TextView>(R.id.tv_submitted).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
            updateSaveButton()
        }

        findViewById<EditText>(R.id.et_remarks).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Keeps remarks in sync with every edit so updateSaveButton can compare it with
                // the loaded tutorRemarks.
                remarks = s.toString()
                updateSaveButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<TextView>(R.id.tv_notify_students).setOnClickListener {
            val cbNotify = findViewById<CheckBox>(R.id.cb_notify)
            // The label toggles the checkbox only while it is enabled; updateSaveButton disables
            // it, checked, when nothing has changed.
            if (cbNotify.isEnabled) {
                cbNotify.isChecked = !cbNotify.isChecked
            }
        }

        findViewById<TextView>(R.id.btn_save_status).setOnClickListener {
            // Clicks do nothing until saveEnabled is set. Rejection needs an extra confirmation
            // first, and every other status uploads and saves right away.
            if (saveEnabled) {
                if (currentStatus.equals("rejected", ignoreCase = true)) {
                    showRejectConfirm()
                } else {
                    uploadAndSave()
                }
            }
        }

        findViewById<LinearLayout>(R.id.ll_attach).setOnClickListener {
            clearRemarksFocus()
            // Total across all three lists. For example, 12 photos, 5 documents and 3 audio clips
            // make 20, which reaches the cap, so a toast is shown instead of the sheet.
            if (photoList.size + docList.size + audioList.size >= maxAttachmentCount) {
                showToast(R.string.cant_add_more_than_20_file)
                return@setOnClickListener
            }
            attachSheet?.show()
        }

        findViewById<LinearLayout>(R.id.ll_remind_submit).setOnClickListener {
            presenter.sendReminder(hwId, studentHwId)
        }

        findViewById<ImageView>(R.id.iv_info).setOnClickListener {
            statusSheet?.show()
        }
    }

    /**
     * Called by the presenter with the student's submission. It shows the details block, fills the
     * header, answers, submission date and remarks, applies the status layout, and splits the
     * remark attachments into the three lists. A null detail leaves only the details block made
     * visible.
     */
    override fun studentDetailLoaded(studentHomework: AssignmentStudentDetail?) {
        findViewById<LinearLayout>(R.id.ll_details_view).visibility = View.VISIBLE

        studentHomework?.let {
            // Set student details
            ImageLoader.loadProfileImage(findViewById<CircularImageView>(R.id.iv_dp), it.imageUrl, it.studentName)
            findViewById<TextView>(R.id.tv_student_name).text = it.studentName

            it.answers?.let { answers ->
                if (answers.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_answer_heading).text =
                        getString(R.string.answers_counts, answers.size)
                    answersAdapter?.updateList(answers)

                    // With fewer than 3 answers both toggles are hidden, which suggests the
                    // adapter shows up to that many without expanding.
                    if (answers.size < 3) {
                        findViewById<TextView>(R.id.tv_answers_view_more).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_answers_view_less).visibility = View.GONE
                    }
                } else {
                    findViewById<TextView>(R.id.tv_answers_view_more).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_answers_view_less).visibility = View.GONE
                }
            }

            // submittedOn is when the student submitted and submissionDate is the deadline it is
            // compared against. For example, submissionDate 1000 and submittedOn 1500 gives 1000 <
            // 1500, so the late text is used. If either value is null, the date label is left
            // untouched.
            it.submittedOn?.let { submittedOn ->
                val submissionDate = submittedOn.toLong()
                it.submissionDate?.let { timestamp ->
                    if (timestamp.toLong() < submissionDate) {
                        findViewById<TextView>(R.id.tv_submitted_on).text =
                            getString(R.string.date_late_submission, DateUtils.getFormattedDate(submissionDate))
                        ImageLoader.setTextColors(
                            findViewById<TextView>(R.id.tv_submitted_on),
                            "#FF4058",
                            "#FF4058"
                        )
                    } else {
                        findViewById<TextView>(R.id.tv_submitted_on).text =
                            DateUtils.getFormattedDate(submissionDate)
                        ImageLoader.setTextColors(
                            findViewById<TextView>(R.id.tv_submitted_on),
                            "#DE000000",
                            "#DE000000"
                        )
                    }
                }
            }

            // Sets the remarks box and moves the cursor to the end. setText fires the TextWatcher,
            // so remarks ends up equal to tutorRemarks and the save button starts greyed out.
            tutorRemarks = it.tutorRemarks ?: ""
            findViewById<EditText>(R.id.et_remarks).setText(tutorRemarks)
            findViewById<EditText>(R.id.et_remarks).setSelection(
                findViewById<EditText>(R.id.et_remarks).text.toString().length
            )

            // Lowercased so the when below and the case-insensitive compare in updateSaveButton
            // match the fixed lowercase keys. Color.parseColor throws if statusColor is null or
            // malformed.
            savedStatus = it.status?.lowercase(Locale.getDefault()) ?: ""

            ImageLoader.setDrawableColor(
                findViewById<TextView>(R.id.tv_hw_status).background,
                Color.parseColor(it.statusColor)
            )
            findViewById<TextView>(R.id.tv_hw_status).text = it.statusValueToShow

            // Each branch sets every section's visibility explicitly. A status not listed here
            // leaves the layout defaults in place.
            currentStatus = savedStatus
            when (currentStatus) {
                "not submitted" -> {
                    findViewById<LinearLayout>(R.id.ll_save_status).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_submitted_on).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_answers).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llShowPending).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_no_attachments).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_remind_submit).visibility = View.GONE
                }

                "pending" -> {
                    findViewById<LinearLayout>(R.id.ll_submitted_on).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_answers).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_no_attachments).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_remind_submit).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_save_status).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llShowPending).visibility = View.GONE

                    // A pending submission normally only offers the reminder. With
                    // showOnPendingState equal to 1, the status controls are shown so the tutor
                    // can still act on it.
                    if (it.showOnPendingState == 1) {
                        findViewById<LinearLayout>(R.id.llShowPending).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ll_save_status).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_answer_heading).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_no_attachments).visibility = View.GONE
                    }
                }

                "submitted" -> {
                    findViewById<LinearLayout>(R.id.ll_save_status).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_submitted_on).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_answers).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llShowPending).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_no_attachments).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_remind_submit).visibility = View.GONE

                    // Pre-selects the tab that matches the saved status and relabels it with the
                    // server's display text.
                    findViewById<TextView>(R.id.tv_submitted).setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
                    ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_submitted), "#FFFFFF", "#FFFFFF")
                    findViewById<TextView>(R.id.tv_submitted).text = it.statusValueToShow
                }

                "approved" -> {
                    findViewById<LinearLayout>(R.id.ll_save_status).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_submitted_on).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_answers).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llShowPending).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_no_attachments).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_remind_submit).visibility = View.GONE

                    findViewById<TextView>(R.id.tv_approved).setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
                    ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_approved), "#FFFFFF", "#FFFFFF")
                    findViewById<TextView>(R.id.tv_approved).text = it.statusValueToShow
                }

                "rejected" -> {
                    findViewById<LinearLayout>(R.id.ll_save_status).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_submitted_on).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_answers).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llShowPending).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_no_attachments).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_remind_submit).visibility = View.GONE

                    findViewById<TextView>(R.id.tv_rejected).setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
                    ImageLoader.setTextColors(findViewById<TextView>(R.id.tv_rejected), "#FFFFFF", "#FFFFFF")
                    findViewById<TextView>(R.id.tv_rejected).text = it.statusValueToShow
                }
            }

            // Set attachments
            it.remarksAttachments?.let { attachments ->
                for (attachment in attachments) {
                    // Sorting uses the MIME type of the remote URL. Anything that is neither an
                    // image nor a document goes to the audio list.
                    val filetype = presenter.getMimeType(attachment.url)
                    when {
                        FileUtils.isImage(filetype) -> photoList.add(attachment)
                        FileUtils.isDocument(filetype) -> docList.add(attachment)
                        else -> audioList.add(attachment)
                    }
                }

                photosAdapter?.notifyDataSetChanged()
                docsAdapter?.notifyDataSetChanged()
                audioAdapter?.notifyDataSetChanged()
                // Sum of the three adapter counts after the lists are filled. The !! relies on
                // setupRecyclerViews having run first in setupViews.
                attachmentCount =
                    photosAdapter?.getItemCount()!! + docsAdapter?.getItemCount()!! + audioAdapter?.getItemCount()!!
            }
        }
    }

    /**
     * Builds the photo, document and audio lists, each with its own adapter over the matching
     * field list. Every remove callback enables saving, drops the item and refreshes.
     */
    private fun setupRecyclerViews() {
        // Photos RecyclerView
        findViewById<RecyclerView>(R.id.rv_attachments_photos).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_attachments_photos).layoutManager =
            LinearLayoutManager(this)
        photosAdapter = HomeworkAttachmentAdapter(this, photoList, presenter, false, true)
        findViewById<RecyclerView>(R.id.rv_attachments_photos).adapter = photosAdapter
        photosAdapter?.setOnRemoveListener {
            // Only items with an id other than -1 reduce attachmentCount. Those are the
            // server-side attachments, which buildRequestBody also marks by sending their id.
            if (it != null) {
                if (it.id != -1) {
                    attachmentCount -= 1
                }
            }
            enableSaveButton()
            photoList.remove(it)
            photosAdapter?.notifyDataSetChanged()
        }

        // Documents RecyclerView
        findViewById<RecyclerView>(R.id.rv_attachments_docs).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_attachments_docs).layoutManager =
            LinearLayoutManager(this)
        docsAdapter = HomeworkAttachmentAdapter(this, docList, presenter, false, true)
        findViewById<RecyclerView>(R.id.rv_attachments_docs).adapter = docsAdapter
        docsAdapter?.setOnRemoveListener {
            if (it != null) {
                if (it.id != -1) {
                    attachmentCount -= 1
                }
            }
            enableSaveButton()
            docList.remove(it)
            docsAdapter?.notifyDataSetChanged()
        }

        // Audio RecyclerView
        findViewById<RecyclerView>(R.id.rv_attachments_audio).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_attachments_audio).layoutManager =
            LinearLayoutManager(this)
        audioAdapter = HomeworkAttachmentAdapter(this, audioList, presenter, false, true)
        findViewById<RecyclerView>(R.id.rv_attachments_audio).adapter = audioAdapter
        audioAdapter?.setOnRemoveListener {
            // Unlike photos and documents, every audio removal reduces the count, whether or not
            // it has a server id.
            attachmentCount -= 1
            enableSaveButton()
            audioList.remove(it)
            audioAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Builds the attach sheet once. Each option closes the sheet before starting its own
     * permission check and picker.
     */
    private fun setupAttachSheet() {
        attachSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach_new, null)
        val recordVoiceLayout = view.findViewById<LinearLayout>(R.id.ll_voice_memo)
        val docsLayout = view.findViewById<LinearLayout>(R.id.ll_doc)
        val imageLayout = view.findViewById<LinearLayout>(R.id.ll_image)
        val cancelBtn = view.findViewById<Button>(R.id.tv_cancel)
        val cancel = view.findViewById<ImageView>(co.valmera.app.R.id.iv_close)

        // The voice memo row is made visible and wired only when the presenter's setting is YES;
        // otherwise it keeps its layout visibility and has no click action.
        if (presenter.getSmsOption() == AppConstants.YesNo.YES.value) {
            recordVoiceLayout.visibility = View.VISIBLE
            recordVoiceLayout.setOnClickListener {
                attachSheet?.dismiss()
                startVoiceNote()
            }
        }

        docsLayout.setOnClickListener {
            attachSheet?.dismiss()
            pickDocument()
        }
        imageLayout.setOnClickListener {
            attachSheet?.dismiss()
            pickImage()
        }
        cancel.setOnClickListener { attachSheet?.dismiss() }
        cancelBtn.setOnClickListener { attachSheet?.dismiss() }

        attachSheet?.setContentView(view)
    }

    /**
     * Builds the status info sheet with its three sample badges tinted.
     */
    private fun setupStatusSheet() {
        statusSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_student_hw, null)
        val cancelBtn = view.findViewById<Button>(R.id.tv_cancel)
        val cancel = view.findViewById<ImageView>(co.valmera.app.R.id.iv_close)
        val statusSubmitted = view.findViewById<TextView>(co.valmera.app.R.id.tv_submitted)
        val statusApproved = view.findViewById<TextView>(co.valmera.app.R.id.tv_approved)
        val statusRejected = view.findViewById<TextView>(co.valmera.app.R.id.tv_rejected)

        ImageLoader.setDrawableColor(statusSubmitted.background, Color.parseColor("#B6F0FF"))
        ImageLoader.setDrawableColor(statusApproved.background, Color.parseColor("#B4F0BD"))
        ImageLoader.setDrawableColor(statusRejected.background, Color.parseColor("#FFC2C2"))

        cancelBtn.setOnClickListener { statusSheet?.dismiss() }
        cancel.setOnClickListener { statusSheet?.dismiss() }
        statusSheet?.setContentView(view)
        val behavior: BottomSheetBehavior<FrameLayout>? = statusSheet?.behavior

        // Peek height equal to the full screen height in pixels makes the sheet open fully instead
        // of stopping at a partial peek.
        if (behavior != null) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            behavior.setPeekHeight(displayMetrics.heightPixels, false)
        }
    }

    /**
     * One-way switch used when attachments change. It does nothing if saving is already enabled
     * and never disables it; only updateSaveButton turns it off.
     */
    private fun enableSaveButton() {
        if (!saveEnabled) {
            findViewById<TextView>(R.id.btn_save_status).isEnabled = true
            findViewById<CheckBox>(R.id.cb_notify).isEnabled = true
            saveEnabled = true
            findViewById<TextView>(R.id.btn_save_status).background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    /**
     * Looks only at status and remarks. If both match what was loaded, saving is turned off, shown
     * grey, and notify is forced on and locked. A change to any status other than pending turns
     * saving on. A change while the status is pending leaves the current state as it is.
     */
    private fun updateSaveButton() {
        if (currentStatus.equals(savedStatus, ignoreCase = true) && tutorRemarks == remarks) {
            findViewById<TextView>(R.id.btn_save_status).isEnabled = true
            findViewById<TextView>(R.id.btn_save_status).background =
                ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
            findViewById<CheckBox>(R.id.cb_notify).isChecked = true
            findViewById<CheckBox>(R.id.cb_notify).isEnabled = false
            saveEnabled = false
        } else if (!currentStatus.equals("pending", ignoreCase = true)) {
            findViewById<TextView>(R.id.btn_save_status).isEnabled = true
            findViewById<CheckBox>(R.id.cb_notify).isEnabled = true
            saveEnabled = true
            findViewById<TextView>(R.id.btn_save_status).background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    /**
     * Press-and-hold recorder. Touch down starts recording, and lifting the finger stops it and
     * closes the dialog, but only if a recording actually started.
     */
    private fun showAudioRecordingDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.layout_dialog_audio_record)
        recordingAnimation = dialog.findViewById(R.id.lavVoice)

        val recorderButton = dialog.findViewById(R.id.btnStartStopRecording) as Button
        recorderButton.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                }
                MotionEvent.ACTION_UP -> {
                    if (isRecording) {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        stopRecording()
                    }
                }
            }
            // Returning false leaves the touch event unconsumed, so the button still runs its
            // normal press handling.
            false
        }

        dialog.show()
    }

    private fun startRecording() {
        // Returns silently when no output file can be created, so no recorder is built and nothing
        // is shown.
        val file = AudioFileHelper.createAudioFile(this) ?: return
        mediaRecorder = MediaRecorder()
        mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder?.setOutputFile(file.path)
        mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder?.setAudioChannels(1)
        // MediaRecorder takes the limit in milliseconds, so 300000 stops capture after five
        // minutes. The bit rate and sample rate are in bits per second and hertz.
        mediaRecorder?.setMaxDuration(300000)
        mediaRecorder?.setAudioEncodingBitRate(16000)
        mediaRecorder?.setAudioSamplingRate(48000)

        // prepare and start can throw if the microphone or file is unavailable. In that case
        // isRecording stays false and a toast reports the failure.
        try {
            mediaRecorder?.prepare()
            mediaRecorder?.start()
            recordStartTime = System.currentTimeMillis()
            isRecording = true
            recordedAttachment = Attachment()
            recordedAttachment?.localPath = file.path
            recordingAnimation?.playAnimation()

            val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // VibrationEffect exists only from API 26, so older devices use the deprecated
            // duration-only overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(
                    VibrationEffect.createOneShot(
                        100,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                v.vibrate(100)
            }
            showToast(R.string.recording_started)
        } catch (e: Exception) {
            mediaRecorder?.release()
            mediaRecorder = null
            showToast(R.string.recording_failed)
            Log.e("AUDIO", "prepare() failed " + e.message)
        }
    }

    /**
     * Ends the press-and-hold session. The recorder is stopped and released, and the clip is kept
     * only if it lasted more than one second.
     */
    private fun stopRecording() {
        isRecording = false
        recordingAnimation?.cancelAnimation()

        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        v.vibrate(100)

        // stop throws if no valid audio was captured. The exception is caught so the recorder
        // field is still cleared on the normal path and the duration check below still runs.
        try {
            mediaRecorder?.stop()
            mediaRecorder?.release()
            mediaRecorder = null
        } catch (e: Exception) {
            e.printStackTrace()
            mediaRecorder?.release()
            mediaRecorder = null
        }

        // For example, a start at 10000 ms and a stop at 10800 ms is 800 ms, which is at most
        // 1000, so the clip is dropped and nothing is added.
        if (System.currentTimeMillis() - recordStartTime <= 1000) {
            showToast(R.string.recording_too_short)
            recordedAttachment = null
        }

        // A kept clip has only localPath and no URL, so pendingUploadPaths picks it up for upload
        // on the next save.
        recordedAttachment?.let {
            audioList.add(it)
            enableSaveButton()
            attachmentCount++
            audioAdapter?.notifyDataSetChanged()
            Toast.makeText(this, R.string.recording_completed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A rejection goes through this confirmation dialog; only the positive button continues to
     * uploadAndSave.
     */
    private fun showRejectConfirm() {
        val title = getString(R.string.reject_submission)
        val description = getString(R.string.rejected_assignment_cant_be_resubmitted)
        val posBtn = getString(R.string.yes_reject)
        val negBtn = getString(R.string.cancel_caps)

        val dialog = ConfirmDialog(
            this,
            1,
            R.drawable.ic_close_cross_red_circle,
            title,
            description,
            posBtn,
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(from: Int) {
                    uploadAndSave()
                }

                override fun onNegativeClick(from: Int) {
                }
            },
            true,
            negBtn
        )
        dialog.show()
    }

    /**
     * Shown once the presenter reports the save. Dismissing it finishes with RESULT_OK so the
     * caller can refresh.
     */
    private fun showStatusSavedDialog() {
        val title = getString(R.string.assignment_status_saved)
        val description = getString(R.string.status_of_student_assignment_saved)
        val posBtn = getString(R.string.dismiss)

        val dialog = ConfirmDialog(
            this,
            1,
            R.drawable.ic_blue_circle_tick,
            title,
            description,
            posBtn,
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(from: Int) {
                    finishWithResult()
                }

                override fun onNegativeClick(from: Int) {
                }
            },
            false,
            "",
            false
        )
        dialog.show()
    }

    /**
     * When allFailed is true a generic message is shown, otherwise the count is put in front of
     * the text. Try again re-runs the upload through uploadAndRemind.
     */
    private fun showUploadFailedDialog(n: Int, allFailed: Boolean) {
        val title = getString(R.string.failed_to_upload)
        val description = if (allFailed) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            "$n ${getString(R.string.x_files_failed_to_upload)}"
        }
        val posBtn = getString(R.string.try_again_caps)
        val negBtn = getString(R.string.dismiss)

        val dialog = ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            title,
            description,
            posBtn,
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(from: Int) {
                    uploadAndRemind()
                }

                override fun onNegativeClick(from: Int) {
                }
            },
            true,
            negBtn,
            true
        )
        dialog.show()
    }

    // Refreshes every returned attachment in its list and counts those with upload state 2
    private fun countUploaded(list: ArrayList<Attachment>): Int {
        var count = 0
        for (attachment in list) {
            if (attachment.isUploaded == 2) {
                count++
            }
            addUploadedAttachment(attachment)
        }
        return count
    }

    /**
     * Finds the list entry with the same localPath, chosen by the MIME type of the local path, and
     * swaps in the returned attachment so its URL and state are kept. Only the first match is
     * updated. An unknown type or no match changes nothing.
     */
    private fun addUploadedAttachment(attachment: Attachment) {
        val fileType = presenter.getMimeType(attachment.localPath)
        when {
            FileUtils.isImage(fileType) -> {
                for (i in photoList.indices) {
                    if (photoList[i].localPath == attachment.localPath) {
                        photosAdapter!!.updateAttachment(i, attachment)
                        return
                    }
                }
            }

            FileUtils.isDocument(fileType) -> {
                for (i in docList.indices) {
                    if (docList[i].localPath == attachment.localPath) {
                        docsAdapter!!.updateAttachment(i, attachment)
                        return
                    }
                }
            }

            FileUtils.isAudio(fileType) -> {
                for (i in audioList.indices) {
                    if (audioList[i].localPath == attachment.localPath) {
                        audioAdapter!!.updateAttachment(i, attachment)
                        return
                    }
                }
            }
        }
    }

    /**
     * An attachment counts as pending when its trimmed URL is empty, meaning it exists only on the
     * device. Its local path is what the upload dialog receives.
     */
    private fun pendingPaths(list: ArrayList<Attachment>): ArrayList<String> {
        val paths = ArrayList<String>()
        for (attachment in list) {
            if (TextUtils.isEmpty(attachment.url.trim())) {
                paths.add(attachment.localPath)
            }
        }
        return paths
    }

    /**
     * Collects pending paths in the order photos, audio, documents, the same order
     * collectAttachments uses.
     */
    private fun pendingUploadPaths(): ArrayList<String> {
        val localPaths = ArrayList<String>()
        localPaths.addAll(pendingPaths(photoList))
        localPaths.addAll(pendingPaths(audioList))
        localPaths.addAll(pendingPaths(docList))
        return localPaths
    }

    /**
     * Builds the save payload from the notify checkbox, the remarks box and currentStatus, plus
     * one entry per attachment. This runs after uploads finish, so every entry should already
     * carry its URL.
     */
    private fun buildRequestBody(): JsonObject {
        val attachments = collectAttachments()

        val requestData = JsonObject()
        requestData.addProperty("sendSMS", findViewById<CheckBox>(R.id.cb_notify).isChecked)
        requestData.addProperty("remarks", findViewById<EditText>(R.id.et_remarks).text.toString())
        requestData.addProperty("status", currentStatus)

        val jsonAttachments = JsonArray()
        for (attachment in attachments) {
            val model = JsonObject()
            // Only attachments that already exist on the server have an id other than -1. New
            // uploads are sent without an id.
            if (attachment.id != -1) {
                model.addProperty("id", attachment.id)
            }
            model.addProperty("attachment", attachment.url)
            model.addProperty("filename", attachment.getFileName())
            jsonAttachments.add(model)
        }
        requestData.add("remarkAttachments", jsonAttachments)
        return requestData
    }

    private fun collectAttachments(): ArrayList<Attachment> {
        val attachments = ArrayList<Attachment>()
        attachments.addAll(photoList)
        attachments.addAll(audioList)
        attachments.addAll(docList)
        return attachments
    }

    /**
     * Installs the toolbar as the action bar with a back arrow; the home item is handled in
     * onOptionsItemSelected.
     */
    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(getString(R.string.assignment))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun clearRemarksFocus() {
        findViewById<EditText>(R.id.et_remarks).clearFocus()
        hideKeyboard()
    }

    /**
     * Both branches show the same saved dialog, so a rejection and any other status end the same
     * way.
     */
    override fun onStatusSaved() {
        if (currentStatus.equals("rejected", ignoreCase = true)) {
            showStatusSavedDialog()
        } else {
            showStatusSavedDialog()
        }
    }

    override fun onSaveSuccess() {
        finishWithResult()
    }

    override fun onAttachmentClicked(attachment: Attachment) {}

    /**
     * Runs the action that was waiting on each permission kind once it is granted, and shows an
     * error otherwise. The base handler is always called afterwards.
     */
    override fun onPermissionResult(permissionEvent: PermissionEvent?) {
        if (permissionEvent is PermissionEvent.ImagePickerPermission) {
            if (permissionEvent.isGranted) {
                openImagePicker()
            } else {
                showError(getString(R.string.camera_storage_permission_required))
            }
        } else if (permissionEvent is PermissionEvent.DocumentPickerPermission) {
            if (permissionEvent.isGranted) {
                openDocumentPicker()
            } else {
                showError(getString(R.string.storage_permission_required))
            }
        } else if (permissionEvent is PermissionEvent.AudioRecordPermission) {
            if (permissionEvent.isGranted) {
                showAudioRecordingDialog()
            } else {
                showError(getString(R.string.microphone_storage_permission_required))
            }
        }
        super.onPermissionResult(permissionEvent)
    }

    /**
     * Saves directly if nothing is pending. Otherwise every pending file must pass the size check
     * first, then they are uploaded. Any file still in state 2 after upload blocks the save and
     * opens the retry dialog.
     */
    private fun uploadAndSave() {
        val array = pendingUploadPaths()
        if (array.size > 0) {
            if (allFilesWithinLimit(array)) {
                // Captured before the upload so the result can be compared with it. For example, 3
                // pending files with 3 in state 2 count as all failed, while 1 of 3 gives the
                // partial message.
                val expectedUploadCount = array.size
                val dialog = AttachmentUploadDialog(
                    this,
                    array,
                    dataManager,
                    object : AttachmentUploadDialog.AttachmentUploadListener {
                        override fun onUploaded(attachments: ArrayList<Attachment>) {
                            // countUploaded also writes each returned attachment back into its
                            // list, which is how the new URLs reach buildRequestBody.
                            val uploadCount = countUploaded(attachments)
                            if (uploadCount > 0) {
                                if (uploadCount == expectedUploadCount) {
                                    showUploadFailedDialog(uploadCount, true)
                                } else {
                                    showUploadFailedDialog(uploadCount, false)
                                }
                                return
                            }
                            presenter.submitStatus(hwId, studentHwId, buildRequestBody())
                        }

                        override fun onCancelled() {
                            showToast(R.string.attachment_upload_cancelled)
                        }
                    }
                )
                dialog.show()
            } else {
                showToast(R.string.file_should_be_1kb_40mb)
            }
        } else {
            presenter.submitStatus(hwId, studentHwId, buildRequestBody())
        }
    }

    /**
     * Files missing from disk are skipped here and pass. Only existing files are checked with
     * ErrorLogger.isFileSizeAllowed.
     */
    private fun allFilesWithinLimit(array: ArrayList<String>): Boolean {
        for (fileName in array) {
            val file = File(fileName)
            if (file.exists() && !ErrorLogger.isFileSizeAllowed(file)) {
                return false
            }
        }
        return true
    }

    /**
     * Retry path from the failure dialog. It re-uploads whatever still has no URL, without the
     * size check, and reports any remaining failures with the partial message.
     */
    private fun uploadAndRemind() {
        val array = pendingUploadPaths()
        if (array.size > 0) {
            val dialog = AttachmentUploadDialog(
                this,
                array,
                dataManager,
                object : AttachmentUploadDialog.AttachmentUploadListener {
                    override fun onUploaded(attachments: ArrayList<Attachment>) {
                        val uploadCount = countUploaded(attachments)
                        if (uploadCount > 0) {
                            showUploadFailedDialog(uploadCount, false)
                        } else {
                            presenter.submitStatus(hwId, studentHwId, buildRequestBody())
                        }
                    }

                    override fun onCancelled() {
                        showToast(R.string.attachment_upload_cancelled)
                    }
                }
            )
            dialog.show()
        } else {
            presenter.submitStatus(hwId, studentHwId, buildRequestBody())
        }
    }

    /**
     * Handles three request codes: 234 returns documents from the picker, 233 returns photos that
     * go on to the doodle editor, and 12345 returns from that editor.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The new document selection replaces the old one. Local documents not picked again
            // are removed, picks already in the list are skipped, and the rest are added. For
            // example, local A and B with a new pick of A and C leaves A and adds C.
            234 -> if (resultCode == RESULT_OK && data != null) {
                val filePaths = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")
                if (filePaths != null && filePaths.isNotEmpty()) {
                    val selectedPaths = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")
                    var uri: Uri
                    val iterator: MutableIterator<Uri>
                    val currentPaths: MutableSet<Uri> = HashSet()

                    iterator = selectedPaths!!.iterator()
                    while (iterator.hasNext()) {
                        uri = iterator.next()
                        val fileType =
                            presenter.getMimeType(FileUtils.getPathFromUri(this, uri.toString()))
                        if (FileUtils.isDocument(fileType)) {
                            currentPaths.add(uri)
                        }
                    }

                    val deletedAttachments = ArrayList<Attachment>()
                    for (pathModel in docList) {
                        // Only attachments with a local path take part. Server attachments have
                        // none, so they always stay in the list.
                        if (!TextUtils.isEmpty(pathModel.localPath)) {
                            if (currentPaths.contains(pathModel.pathUri)) {
                                currentPaths.remove(pathModel.pathUri)
                            } else {
                                deletedAttachments.add(pathModel)
                            }
                        }
                    }

                    docList.removeAll(deletedAttachments)
                    for (uri in currentPaths) {
                        val attachment = FileUtils.createAttachment(uri.toString(), this)
                        docList.add(attachment)
                        enableSaveButton()
                    }
                    docsAdapter?.notifyDataSetChanged()
                }
            }

            // Keeps only image URIs from the photo picker and drops those already in photoList,
            // then sends the rest to the doodle editor instead of adding them right away.
            233 -> if (resultCode == RESULT_OK && data != null) {
                val filePaths =
                    data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (filePaths != null && filePaths.isNotEmpty()) {
                    val selectedPaths =
                        data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                    var uri: Uri
                    val iterator: MutableIterator<Uri>
                    val currentPaths: MutableSet<Uri> = HashSet()

                    if (selectedPaths != null) {
                        iterator = selectedPaths.iterator()
                        while (iterator.hasNext()) {
                            uri = iterator.next()

                            val fileType =
                                presenter.getMimeType(FileUtils.getPathFromUri(this, uri.toString()))
                            if (FileUtils.isImage(fileType)) {
                                currentPaths.add(uri)
                            }
                        }
                    }

                    for (pathModel in photoList) {
                        if (ViewUtils.isNotEmpty(pathModel.localPath) && currentPaths.contains(pathModel.pathUri)) {
                            currentPaths.remove(pathModel.pathUri)
                        }
                    }

                    val selectedFiles = ArrayList<SelectedFile>()
                    for (uri in currentPaths) {
                        val file = File(FileUtils.getPathFromUri(this, uri.toString()))
                        val selectedFile = SelectedFile(file.absolutePath, uri)
                        selectedFiles.add(selectedFile)
                        enableSaveButton()
                    }

                    openDoodle(selectedFiles)
                }
            }

            // Back from the doodle editor. A request for more images reopens the photo picker with
            // the edited files pre-selected; otherwise each edited file becomes a local photo
            // attachment.
            12345 -> if (resultCode == RESULT_OK && data != null) {
                val newImagePaths =
                    data.getParcelableArrayListExtra<SelectedFile>("EDITED_IMAGE_PATHS")!!
                if (newImagePaths.isNotEmpty()) {
                    if (data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)) {
                        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            val uriList = ArrayList<Uri>()
                            for (selectedFile in newImagePaths) {
                                selectedFile.uri?.let { uriList.add(it) }
                            }
                            // Clamped at zero. For example, 3 audio, 15 photos and 4 documents
                            // give 20 - 22 = -2, so the picker gets a maximum of 0.
                            var remainingCount =
                                maxAttachmentCount - (audioList.size + photoList.size + docList.size)
                            remainingCount = if (remainingCount < 0) 0 else remainingCount

                            FilePickerBuilder.instance
                                .setMaxCount(remainingCount)
                                .setActivityTheme(R.style.FilePickerTheme)
                                .enableCameraSupport(true)
                                .setSelectedFiles(uriList)
                                .sortDocumentsBy(SortingTypes.NONE)
                                .pickPhoto(this)
                        } else {
                            sendPermissionEvent(
                                PermissionEvent.ImagePickerPermission(
                                    REQUEST_CODE_GALLERY_PERMISSION,
                                    presenter.getPermissionMessage(
                                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    )
                                )
                            )
                        }
                    } else {
                        for (selectedFile in newImagePaths) {
                            val attachment = FileUtils.createAttachment(selectedFile.filePath.toString(), this)
                            photoList.add(attachment)
                        }
                        photosAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Records an analytics event, checks the 20-file cap, and only then asks for microphone and
     * storage permission before opening the recorder dialog.
     */
    private fun startVoiceNote() {
        AppConstants.trackEvent("Voice Note Assignment")
        if (photoList.size + docList.size + audioList.size >= maxAttachmentCount) {
            showToast(R.string.cant_add_more_than_20_file)
            return
        }
        if (hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showAudioRecordingDialog()
        } else {
            sendPermissionEvent(
                PermissionEvent.AudioRecordPermission(
                    REQUEST_CODE_AUDIO_PERMISSION,
                    presenter.getPermissionMessage(
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            )
        }
    }

    private fun pickDocument() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openDocumentPicker()
        } else {
            sendPermissionEvent(
                PermissionEvent.DocumentPickerPermission(
                    REQUEST_CODE_DOCUMENT_PERMISSION,
                    presenter.getPermissionMessage(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                )
            )
        }
    }

    private fun pickImage() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            openImagePicker()
        } else {
            sendPermissionEvent(
                PermissionEvent.ImagePickerPermission(
                    REQUEST_CODE_GALLERY_PERMISSION,
                    presenter.getPermissionMessage(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                )
            )
        }
    }

    /**
     * Sends the picked photos to DoodleActivity under request code 12345, which onActivityResult
     * handles.
     */
    private fun openDoodle(selectedFiles: ArrayList<SelectedFile>) {
        val intent = Intent(this, DoodleActivity::class.java)
        intent.putParcelableArrayListExtra("FILE_PATHS_LIST", selectedFiles)
        startActivityForResult(intent, 12345)
    }

    /**
     * Pre-selects the URIs of current photos and documents so the picker shows them as chosen. For
     * example, an attachmentCount of 5 allows 15 more picks.
     */
    private fun openImagePicker() {
        if (photoList.size + docList.size + audioList.size >= maxAttachmentCount) {
            showToast(R.string.cant_add_more_than_20_file)
            return
        } else {
            val imagesList = ArrayList<Uri>()
            imagesList.addAll(FileUtils.getUris(photoList))
            imagesList.addAll(FileUtils.getUris(docList))
            FilePickerBuilder.instance
                .setMaxCount(maxAttachmentCount - attachmentCount)
                .setSelectedFiles(imagesList)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME)
                .pickPhoto(this)
        }
    }

    /**
     * Uses the same cap and pre-selection as the image picker but opens the file picker. Its
     * result comes back under the document request code.
     */
    private fun openDocumentPicker() {
        if (photoList.size + docList.size + audioList.size >= maxAttachmentCount) {
            showToast(R.string.cant_add_more_than_20_file)
            return
        } else {
            val imagesList = ArrayList<Uri>()
            imagesList.addAll(FileUtils.getUris(photoList))
            imagesList.addAll(FileUtils.getUris(docList))
            FilePickerBuilder.instance
                .setMaxCount(maxAttachmentCount - attachmentCount)
                .setSelectedFiles(imagesList)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME)
                .pickFile(this)
        }
    }

    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * The toolbar's home arrow behaves like the system back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
