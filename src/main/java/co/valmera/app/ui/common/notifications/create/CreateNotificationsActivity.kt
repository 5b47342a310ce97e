/*
 * Screen for writing a push notification with a title, a body, an optional banner image,
 * recipients, a landing screen, an optional schedule and optional SMS delivery. onCreate fills the
 * form from a VIEW deep link's path segments or from intent extras, and enters edit mode when a
 * NotificationData extra is present; setupListeners then wires the controls. The recipient picker,
 * library web view, photo picker and landing screen return through onActivityResult, which updates
 * shared fields: the recipient lists and has* flags, imageUrl/imageName/isImageAttached, and
 * landingModel. On send, validateAndSend and createNotification either call the presenter directly
 * or start AttachmentUploadService with the JSON from buildNotificationJson. SMS length is fetched
 * through a debounced subject and shown in onSmsCountLoaded.
 */
package co.valmera.app.ui.common.notifications.create

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.bus.events.NotificationCreatedEvent
import co.valmera.app.ui.common.bottomsheet.BottomSheetListener
import co.valmera.app.ui.common.bottomsheet.UploadTypeBottomSheet
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.helpers.pickers.DatePickerFragment
import co.valmera.app.ui.common.helpers.pickers.TimePickerFragment
import co.valmera.app.ui.common.notifications.create.CreateNotificationPresenter
import co.valmera.app.ui.common.notifications.create.CreateNotificationView
import co.valmera.app.ui.common.notifications.create.SmsInfoBottomSheet
import co.valmera.app.ui.common.recipients.adapter.RecipientsAdapter
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.analytics.events.EventLogger
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.StringUtils

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_create_notifications.*
import kotlinx.android.synthetic.main.activity_create_notifications.view.*

import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.math.roundToInt

/**
 * Besides the presenter's view callbacks, it receives chip removals from RecipientsAdapter and
 * option picks from UploadTypeBottomSheet.
 */
class CreateNotificationsActivity : BaseActivity(), CreateNotificationView, RecipientsAdapter.Listener, BottomSheetListener {

    companion object {
        /**
         * Request codes used to route results in onActivityResult.
         */
        private const val REQUEST_RECIPIENT = 112
        private const val REQUEST_IMAGE_FROM_WEBVIEW = 236
        private const val REQUEST_CODE_IMAGE = 233
        private const val REQUEST_CODE_LANDING_SCREEN = 101
        /**
         * Option ids handed to the upload bottom sheet: BOTTOM_SHEET_VALUE_PEN opens the library
         * web view and BOTTOM_SHEET_VALUE_PDF goes through the permission check to the photo
         * picker.
         */
        private const val BOTTOM_SHEET_VALUE_PDF = 1
        private const val BOTTOM_SHEET_VALUE_PEN = 0
    }

    /**
     * -1 means "not set". Values come from the recipient picker (default -1), are reset to -1 when
     * the matching chip is removed, and are written to the JSON only when they are not -1.
     */
    private var allCourses: Int? = -1
    private var allBatches: Int? = -1
    /**
     * True when imageUrl already holds a remote image URL, so createNotification calls the
     * presenter directly. False while imageName holds a local file path, or when no image is set;
     * the upload service is used in both of those cases.
     */
    private var isImageAttached: Boolean = false

    private var textWatcher: TextWatcher? = null
    /**
     * Receives non-blank body text and emits it to the debounced SMS-count request chain.
     */
    private var textSubject: io.reactivex.subjects.PublishSubject<String>? = null
    private var textDisposable: Disposable? = null
    private var smsInfoDialog: SmsInfoBottomSheet? = null
    private var totalNotificationCount: Int = 0
    /**
     * Set when the intent carries PARAM_NOTIFICATION_DATA. It locks the recipients, skips the
     * recipient fields in the JSON, and selects the edit API tag and the edit presenter call.
     */
    private var isEdit = false
    /**
     * Created in setupViews before any filling, because populateFromNotification writes the
     * scheduled time into it; createNotification stops early if it is null.
     */
    private var scheduleCalendar: Calendar? = null
    /**
     * These four lists are sent to NotificationRecipientsActivity and replaced by whatever it
     * returns; buildNotificationJson turns their values into id arrays.
     */
    private var selectedBatches: ArrayList<RecipientModel>? = null
    private var selectedCourses: ArrayList<RecipientModel>? = null
    private var unselectedBatches: ArrayList<RecipientModel>? = null
    private var unselectedCourses: ArrayList<RecipientModel>? = null
    private var appDownloadsRecipient: RecipientModel? = null
    /**
     * Chip texts shown by the adapter. A new notification needs at least one chip to send, and
     * onRecipientRemoved uses a chip's text to find which recipient group it stands for.
     */
    private var recipientLabels: ArrayList<String>? = ArrayList()
    private var recipientsAdapter: RecipientsAdapter? = null
    /**
     * Flags that say which recipient groups are really selected; they decide which id arrays
     * buildNotificationJson adds.
     */
    private var hasCourses: Boolean = false
    private var hasBatches: Boolean = false
    private var hasAppDownloads: Boolean = false
    private var notificationId: String? = null
    private var imageUrl = ""
    private var isFromDeepLink = false
    /**
     * Holds either a display name for a remote image or an absolute local path from the photo
     * picker; only the path form is passed to the upload service as PARAM_PHOTOS.
     */
    private var imageName: String? = ""
    /**
     * Set to "icon" or "text" by the attachment tap handlers before the bottom sheet opens;
     * onBottomSheetItemSelected reads it, so reading it before either tap would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var clickFrom: String

    @Inject
    lateinit var presenter: CreateNotificationPresenter<CreateNotificationView>

    private val tag: String = "CreateNotificationsActi"

    /**
     * Order matters: setContentView before any synthetic view access, injection before
     * presenter.isUserLoggedIn, setupViews before filling (populateFromNotification needs
     * textWatcher and scheduleCalendar), and setupListeners last so it sees the final isEdit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_notifications)
        injectDependencies()
        setupViews()

        // A deep link maps path segments by position: index 2 is the title, 3 is the body and 4 is
        // an image URL; indexes 0 and 1 are not read. For example, a four-segment path
        // /a/b/Hi/There sets title "Hi" and body "There". Any other count fills nothing, but the
        // flag is still set.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                if (presenter.isUserLoggedIn()) {
                    val strings: List<String> = intent?.data?.pathSegments ?: emptyList()
                    val len = strings.size
                    if (len == 3) {
                        et_notification_title.setText(strings[2])
                    } else if (len == 4) {
                        et_notification_title.setText(strings[2])
                        et_notification_text.setText(strings[3])
                    } else if (len == 5) {
                        et_notification_title.setText(strings[2])
                        et_notification_text.setText(strings[3])
                        if (strings[4].length > 0) {
                            showAttachedImage(strings[4].toString().trim())
                        }
                    }
                    // Makes onBackPressed open LoginLandingActivity instead of returning to a
                    // previous screen.
                    isFromDeepLink = true
                } else {
                    startActivity(Intent(this, LoginLandingActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                showMessage(R.string.error_loading)
                finish()
                return
            }
        } else {
            if (intent.hasExtra("PARAM_NOTIFICATION_TITLE_TEXT")) {
                val title = intent.getStringExtra("PARAM_NOTIFICATION_TITLE_TEXT")
                et_notification_title.setText(title)
            }

            if (intent.hasExtra("PARAM_NOTIFICATION_DETAIL_TEXT")) {
                val detail = intent.getStringExtra("PARAM_NOTIFICATION_DETAIL_TEXT")
                et_notification_text.setText(detail)
            }

            if (intent.hasExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")) {
                val imageUrl = intent.getStringExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")
                if (imageUrl != null && imageUrl.length > 0) {
                    showAttachedImage(imageUrl.toString().trim())
                }
            }

            // Edit mode starts only when the parcelable extra is present and not null, which is
            // why populateFromNotification can safely use data!! later.
            if (intent.hasExtra("PARAM_NOTIFICATION_DATA") && intent.getParcelableExtra<Parcelable>("PARAM_NOTIFICATION_DATA") != null) {
                populateFromNotification(intent)
                isEdit = true
            }
        }
        // Runs after the fields are filled, so the schedule switch set in edit mode does not fire
        // the listener that would reset scheduleCalendar to now.
        setupListeners()
    }

    override fun onDestroy() {
        // Ends the debounce subscription so no SMS-count callback reaches the views after the
        // activity is destroyed.
        if (textDisposable != null && textDisposable?.isDisposed == false) {
            textDisposable?.dispose()
        }
        super.onDestroy()
    }

    private var landingModel: LandingModel? = null

    private fun setupViews() {
        setupToolbar()
        // Chips start removable; edit mode turns removal off in populateFromNotification.
        recipientsAdapter = RecipientsAdapter(this, ArrayList(), true, this)
        rv_recipients.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv_recipients.adapter = recipientsAdapter

        scheduleCalendar = Calendar.getInstance()
        et_notification_text.movementMethod = ScrollingMovementMethod()
        textSubject = io.reactivex.subjects.PublishSubject.create()
        // debounce waits for 500 ms without new text, so quickly typing "h", "he", "hey" sends a
        // single request for "hey". Results are delivered on the main thread because the callback
        // touches the presenter and the views.
        textDisposable = textSubject!!
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                presenter.getSmsCount(it, "TYPE_CUSTOM_NOTIFICATION")
            }, {
                it.printStackTrace()
            })

        // The info sheet exists only after an SMS-count reply carried info messages; until then
        // the tap does nothing.
        sms_unit_info_tv?.setOnClickListener { smsInfoDialog?.show(supportFragmentManager, null) }
        /* Getting Sms count */
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // Blank text resets the donut to 0 at once and sends no request.
                if (text?.toString().isNullOrBlank()) {
                    donut_progress.progress = 0
                    donut_progress.setText("0")
                } else {
                    textSubject?.onNext(text.toString())
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
    }

    fun getFileName(imageUrl: String): String {
        // Drops everything up to and including the last '/'. For example, "a/b/c.jpg" becomes
        // "c.jpg". With no '/', lastIndexOf gives -1 and the whole string is returned.
        return imageUrl.substring(imageUrl.lastIndexOf("/") + 1)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    /**
     * Allows one photo with no camera option; the picked file is handled in the REQUEST_CODE_IMAGE
     * branch.
     */
    private fun openFilePicker() {
        droidninja.filepicker.FilePickerBuilder.instance.setMaxCount(1).setActivityTheme(R.style.FilePickerTheme).enableCameraSupport(false).sortDocumentsBy(droidninja.filepicker.models.sort.SortingTypes.NAME).pickPhoto(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_RECIPIENT -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // Labels are rebuilt from scratch on every successful return, so chips always
                    // match the lists that came back.
                    recipientLabels = ArrayList()
                    appDownloadsRecipient = data.getParcelableExtra("PARAM_APP_DOWNLOADS_OBJECT")
                    selectedBatches = data.getParcelableArrayListExtra("PARAM_SELECTED_BATCHES_ARRAY")
                    selectedCourses = data.getParcelableArrayListExtra("PARAM_SELECTED_COURSES_ARRAY")
                    unselectedBatches = data.getParcelableArrayListExtra("PARAM_UNSELECTED_BATCHES_ARRAY")
                    unselectedCourses = data.getParcelableArrayListExtra("PARAM_UNSELECTED_COURSES_ARRAY")
                    allCourses = data.getIntExtra("PARAM_ALL_COURSES_SELECTED", -1)
                    allBatches = data.getIntExtra("PARAM_ALL_BATCHES_SELECTED", -1)

                    // The has* flags become true only here, or in the branch below when the picker
                    // returns no result. openRecipientPicker clears each flag whose list is
                    // non-null before launching, so after this block they match the lists that
                    // came back.
                    if (selectedBatches != null && selectedBatches?.size!! > 0) {
                        hasBatches = true
                        // For example, 3 selected batches give "3 " plus the batch_s string.
                        val batchesLabel = selectedBatches?.size.toString() + " " + getString(R.string.batch_s)
                        recipientLabels?.add(batchesLabel)
                    }

                    if (selectedCourses != null && selectedCourses?.size!! > 0) {
                        hasCourses = true
                        val coursesLabel = selectedCourses?.size.toString() + " " + getString(R.string.course_s)
                        recipientLabels?.add(coursesLabel)
                    }

                    if (appDownloadsRecipient != null && appDownloadsRecipient!!.name != null) {
                        hasAppDownloads = true
                        recipientLabels?.add(appDownloadsRecipient?.name!!)
                    }

                    when {
                        // At least one group selected: the adapter shows the new labels; otherwise
                        // the existing chips are cleared and the user is asked to pick one.
                        hasAppDownloads || hasBatches || hasCourses -> {
                            recipientLabels?.let {
                                recipientsAdapter?.setRecipients(it)
                            }
                        }
                        else -> {
                            //  show toast to select atleast one recipient
                            if (recipientLabels != null)
                                recipientsAdapter?.clearRecipients()
                            showToast(getString(R.string.select_atleast_one_recipient))
                        }
                    }
                } else {
                    // A cancel or an empty result restores each flag from the lists kept from
                    // before the picker opened; for example, an empty selectedBatches gives
                    // hasBatches false.
                    hasBatches = selectedBatches?.isNotEmpty() == true
                    hasCourses = selectedCourses?.isNotEmpty() == true
                    hasAppDownloads = appDownloadsRecipient?.name != null
                }
            }

            // Image picked from the library web view
            REQUEST_IMAGE_FROM_WEBVIEW -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val bundle = data.getBundleExtra("data")
                    val imgUrl = bundle?.getString("imgUrl")
                    val imgTitle = bundle?.getString("imgTitle")
                    // Only URLs containing "https" are taken; any other result leaves the form
                    // unchanged.
                    if (imgUrl != null && imgUrl.contains("https")) {
                        layout_image_atttach.visibility = View.VISIBLE
                        layout_image_atttach.iv_download_attachment.visibility = View.GONE
                        ll_image_resolution_incorrect.visibility = View.GONE
                        ll_image_resolution_correct.visibility = View.VISIBLE

                        // A web-view image is already remote, so isImageAttached is true and
                        // sending skips the upload service.
                        imageUrl = imgUrl.trim()
                        imageName = imgTitle?.trim()
                        isImageAttached = true
                        Glide.with(baseContext).load(imageUrl).into(layout_image_atttach.iv_attachment)
                        layout_image_atttach.pb_downloading.visibility = View.GONE
                        layout_image_atttach.tv_attachment.text = imageName
                        layout_image_atttach.iv_attachment_type.setImageResource(R.drawable.ic_image_black)

                        // Removing the image clears all three image fields, so the JSON carries no
                        // image keys.
                        layout_image_atttach.iv_remove_attachment.setOnClickListener {
                            layout_image_atttach.visibility = View.GONE
                            ll_image_resolution_correct.visibility = View.GONE
                            imageUrl = ""
                            imageName = ""
                            isImageAttached = false
                        }

                        // Posted so the scroll runs after the newly shown attachment has been laid
                        // out.
                        scroll_layout.post { scroll_layout.fullScroll(View.FOCUS_DOWN) }
                    }
                }
            }

            //Select Image from gallery
            REQUEST_CODE_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS") != null) {
                    val images = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                    if (images != null && images.size > 0) {

                        // The picker allows one photo, so this keeps the path of the single (or
                        // last) URI.
                        for (uri in images) {
                            imageName = FileUtils.getPathFromUri(this, uri.toString())
                        }

                        // A local file still has to be uploaded: isImageAttached is false and
                        // imageUrl is cleared, so createNotification sends imageName through the
                        // upload service.
                        isImageAttached = false
                        imageUrl = ""
                        layout_image_atttach.visibility = View.VISIBLE
                        layout_image_atttach.iv_download_attachment.visibility = View.GONE
                        ImageLoader.loadFile(layout_image_atttach.iv_attachment, imageName)
                        layout_image_atttach.pb_downloading.visibility = View.GONE
                        val imgFile = File(imageName!!)
                        val options = BitmapFactory.Options()
                        // inJustDecodeBounds fills only outWidth and outHeight, without building a
                        // pixel bitmap, so the ratio check does not load the whole image.
                        options.inJustDecodeBounds = true
                        val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath, options)

                        val resolutionStatus = getImageResolutionStatus(options.outWidth, options.outHeight)
                        // Status 2 means the width-to-height ratio rounds to 2, for example
                        // 1200x600.
                        if (resolutionStatus == 2) {
                            ll_image_resolution_correct.visibility = View.VISIBLE
                            ll_image_resolution_incorrect.visibility = View.GONE
                        } else {
                            ll_image_resolution_incorrect.visibility = View.VISIBLE
                            ll_image_resolution_correct.visibility = View.GONE
                        }

                        // The label shows only the file name, while imageName keeps the full path
                        // for the upload.
                        imageName?.let {
                            val attachedImgName = getFileName(it)
                            layout_image_atttach.tv_attachment.text = attachedImgName
                        }

                        layout_image_atttach.iv_attachment_type.setImageResource(R.drawable.ic_image_black)
                        // This handler clears only imageName; with isImageAttached already false
                        // and imageUrl empty, no image is sent.
                        layout_image_atttach.iv_remove_attachment.setOnClickListener {

                            ll_image_resolution_incorrect.visibility = View.GONE
                            ll_image_resolution_correct.visibility = View.GONE
                            layout_image_atttach.visibility = View.GONE
                            imageName = ""
                        }
                        scroll_layout.post { scroll_layout.fullScroll(View.FOCUS_DOWN) }
                    }
                }
            }

            REQUEST_CODE_LANDING_SCREEN -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The landing result replaces landingModel; the label prefers the selected
                    // item's name over the screen name and changes only when that text is
                    // non-empty.
                    totalNotificationCount = data.getIntExtra("TOTAL_NOTIFICATION_COUNT", 0)
                    val model: LandingModel? = data.getParcelableExtra("param_landing_model")
                    model?.let {
                        landingModel = it
                        if (it.getSelectedItem() != null) {
                            if (!TextUtils.isEmpty(it.getSelectedItem()?.getName())) {
                                tvLanding.text = it.getSelectedItem()?.getName()
                                tvChangeLanding.visibility = View.VISIBLE
                            }
                        } else {
                            if (!TextUtils.isEmpty(it.getScreenName())) {
                                tvLanding.text = it.getScreenName()
                                tvChangeLanding.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setupListeners() {
        // The icon and the text open the same upload sheet; only clickFrom differs.
        iv_add_attachment.setOnClickListener {
            clickFrom = "icon"
            val bottomArrayList: ArrayList<MyBottomSheetDTO> = arrayListOf(
                    MyBottomSheetDTO(getString(R.string.label_select_from_library), R.drawable.ic_image_gray, BOTTOM_SHEET_VALUE_PEN),
                    MyBottomSheetDTO(getString(R.string.label_upload_image), R.drawable.ic_upload_gray, BOTTOM_SHEET_VALUE_PDF))
            UploadTypeBottomSheet(supportFragmentManager, this, true).apply {
                show(supportFragmentManager, "Select Upload Type")
                setOptions(bottomArrayList)
            }
        }

        tv_add_attachment.setOnClickListener {
            clickFrom = "text"
            val bottomArrayList: ArrayList<MyBottomSheetDTO> = arrayListOf(
                    MyBottomSheetDTO(getString(R.string.label_select_from_library), R.drawable.ic_image_gray, BOTTOM_SHEET_VALUE_PEN),
                    MyBottomSheetDTO(getString(R.string.label_upload_image), R.drawable.ic_upload_gray, BOTTOM_SHEET_VALUE_PDF))
            UploadTypeBottomSheet(supportFragmentManager, this, true).apply {
                show(supportFragmentManager, "Select Upload Type")
                setOptions(bottomArrayList)
            }
        }

        ll_btn_schedule_later.setOnClickListener { onSelectDateTimeClicked() }

        // A new notification shows the current time; in edit mode the label may already hold the
        // loaded scheduled time.
        if (!isEdit)
            tv_data_time_schedule.text = DateUtils.formatDateTime(Calendar.getInstance().time.time)

        // Turning the switch on in a new notification resets the schedule to now each time; in
        // edit mode the loaded time is kept.
        sw_later_schedule.setOnCheckedChangeListener { _, isChecked ->
            val additionalParams = HashMap<String, Any>()
            additionalParams["isEdit"] = isEdit
            additionalParams["isChecked"] = isChecked

            if (isChecked) {
                logEvent("Notif schedule click")
                b_done.text = getString(R.string.schedule)
                ll_schedule_later.visibility = View.VISIBLE
                if (!isEdit) {
                    scheduleCalendar = Calendar.getInstance()
                    scheduleCalendar?.time?.let {
                        tv_data_time_schedule.text = DateUtils.formatDateTime(it.time)
                    }
                }
            } else {
                b_done.text = getString(R.string.send)
                ll_schedule_later.visibility = View.GONE
            }
        }

        // The current landingModel is passed so the landing screen can show the earlier choice.
        llLandingContainer.setOnClickListener {
            val additionalParams = HashMap<String, Any>()
            additionalParams["isEdit"] = isEdit
            val intent = Intent(this, LandingActivity::class.java)
            val model = landingModel
            if (model != null) {
                additionalParams["selectedScreen"] = model.getScreenName().toString()
                intent.putExtra("param_landing_model", landingModel)
            } else {
                additionalParams["selectedScreen"] = "None"
            }
            startActivityForResult(intent, REQUEST_CODE_LANDING_SCREEN)
        }

        ll_select_recipients.setOnClickListener { openRecipientPicker() }
        iv_add_recipient.setOnClickListener { openRecipientPicker() }

        // Edit mode skips the chip check because recipients cannot change while editing.
        b_done.setOnClickListener {
            logEvent("Notification send click")
            if (isEdit) {
                validateAndSend()
            } else {
                if (recipientLabels!!.size > 0)
                    validateAndSend()
                else
                    showToast(getString(R.string.select_atleast_one_recipient))
            }
        }

        // Checking the box asks for a count of the current body at once, then keeps counting on
        // each edit through textWatcher; unchecking stops it.
        cb_send_sms_homework_old.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                sms_unit_info_tv.visibility = View.VISIBLE
                donut_progress.visibility = View.VISIBLE
                presenter.getSmsCount(et_notification_text.text.toString(), "TYPE_CUSTOM_NOTIFICATION")
                et_notification_text.addTextChangedListener(textWatcher)
            } else {
                sms_unit_info_tv.visibility = View.GONE
                donut_progress.visibility = View.GONE
                et_notification_text.removeTextChangedListener(textWatcher)
            }
        }
        // Set after the listener is attached, so a true preference runs the listener; in edit mode
        // this value replaces the sendSMS state applied earlier.
        cb_send_sms_homework_old.isChecked = ViewUtils.isFlagSet(presenter.getDataManager().getSmsPreference())
    }

    private fun showAttachedImage(imageUrl: String) {
        layout_image_atttach.visibility = View.VISIBLE
        layout_image_atttach.iv_download_attachment.visibility = View.GONE
        ll_image_resolution_incorrect.visibility = View.GONE
        ll_image_resolution_correct.visibility = View.VISIBLE

        val imgName = getFileName(imageUrl)
        this.imageUrl = imageUrl
        this.imageName = imgName
        isImageAttached = true
        Glide.with(baseContext).load(imageUrl).into(layout_image_atttach.iv_attachment)
        layout_image_atttach.pb_downloading.visibility = View.GONE
        layout_image_atttach.tv_attachment.text = imgName
        layout_image_atttach.iv_attachment_type.setImageResource(R.drawable.ic_image_black)

        layout_image_atttach.iv_remove_attachment.setOnClickListener {
            layout_image_atttach.visibility = View.GONE
            ll_image_resolution_correct.visibility = View.GONE
            this.imageUrl = ""
            this.imageName = ""
            isImageAttached = false
        }

        scroll_layout.post { scroll_layout.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Fills the form from an existing notification for editing. It must run after setupViews (it
     * needs textWatcher and scheduleCalendar) and before setupListeners.
     */
    @SuppressLint("SetTextI18n")
    private fun populateFromNotification(intent: Intent) {
        val data: NotificationData? = intent.getParcelableExtra("PARAM_NOTIFICATION_DATA")
        this.notificationId = data?._id

        // Recipients of an existing notification are shown but cannot be removed.
        recipientsAdapter?.setRemovable(false)

        if (!TextUtils.isEmpty(data!!.type)) {
            et_notification_title.setText(StringUtils.getDisplayText(this, data.type))
        }

        // sendSMS of 1 turns SMS on; the watcher is attached here directly because the checkbox
        // listener is not set yet.
        if (data.sendSMS == 1) {
            cb_send_sms_homework_old.isChecked = true
            sms_unit_info_tv.visibility = View.VISIBLE
            donut_progress.visibility = View.VISIBLE
            et_notification_text.addTextChangedListener(textWatcher)
        }

        if (!TextUtils.isEmpty(data.message)) {
            et_notification_text.setText(data.message)
            textLength = data.message!!.length
        }

        if (!TextUtils.isEmpty(data.getDeeplinkForEdit())) {
            // deeplinkForEdit holds the JSON that buildNotificationJson writes from landingModel,
            // so parsing it restores the landing choice.
            val model: LandingModel? = Gson().fromJson(data.getDeeplinkForEdit(), LandingModel::class.java)
            model?.let {
                landingModel = model
                if (model.getSelectedItem() != null) {
                    if (!TextUtils.isEmpty(model.getSelectedItem()?.getName())) {
                        tvLanding.text = model.getSelectedItem()?.getName()
                        tvChangeLanding.visibility = View.VISIBLE
                    }
                } else {
                    if (!TextUtils.isEmpty(model.getScreenName())) {
                        tvLanding.text = model.getScreenName()
                        tvChangeLanding.visibility = View.VISIBLE
                    }
                }
            }
        }

        // The time is parsed with the same pattern buildNotificationJson writes, and the switch is
        // checked before its listener exists, so the loaded time is not replaced with now.
        if (!TextUtils.isEmpty(data.getScheduledAt())) {
            sw_later_schedule.isChecked = true
            b_done.text = getString(R.string.schedule)
            ll_schedule_later.visibility = View.VISIBLE
            println("Scheduled at time received from server: " + data.getScheduledAt())
            scheduleCalendar?.time = StringUtils.parseDate(data.getScheduledAt(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            println("Scheduled at time received from server to IST: " + scheduleCalendar?.time)
            scheduleCalendar?.time?.let {
                tv_data_time_schedule.text = DateUtils.formatDateTime(it.time)
            }
        }

        // An existing image is treated as remote: isImageAttached is true, so saving does not
        // upload it again.
        if (ViewUtils.isValid(data.imageUrl)) {
            this.imageUrl = data.imageUrl.toString()
            isImageAttached = true
            layout_image_atttach.visibility = View.VISIBLE
            ImageLoader.loadImage(layout_image_atttach.iv_attachment, data.imageUrl, R.drawable.course_placeholder)
            this.imageName = data.imageName
            layout_image_atttach.iv_download_attachment.visibility = View.GONE
            layout_image_atttach.pb_downloading.visibility = View.GONE
            if (!TextUtils.isEmpty(data.imageName)) {
                layout_image_atttach.tv_attachment.visibility = View.VISIBLE
                layout_image_atttach.tv_attachment.text = data.imageName
            } else {
                layout_image_atttach.tv_attachment.visibility = View.INVISIBLE
            }
            layout_image_atttach.iv_attachment_type.setImageResource(R.drawable.ic_image_black)

            layout_image_atttach.iv_remove_attachment.setOnClickListener {
                layout_image_atttach.visibility = View.GONE
                this.imageUrl = ""
                this.imageName = ""
                isImageAttached = false
            }
        }

        // Recipients are stored as one comma-separated string; for example "A,B" becomes the chips
        // "A" and "B".
        if (!TextUtils.isEmpty(data.recipients)) {
            val recipientsStr = data.recipients!!
            val splitStr = recipientsStr.split(",")
            recipientsAdapter?.setRecipients(ArrayList(splitStr))
        }
    }

    /**
     * Checks run in order and stop at the first failure: a title of 3 or more characters ("Hi"
     * fails, "Hey" passes), then at least one recipient group for a new notification (no message),
     * then a non-empty landing label. The mode then picks the API tag.
     */
    private fun validateAndSend() {
       if(TextUtils.isEmpty(et_notification_title.text) || et_notification_title.text.toString().length <= 2){
           showToast(getString(R.string.enter_title_min_3_char))
       }else if (!hasAppDownloads && !hasBatches && !hasCourses && !isEdit) {
            return
        }else if(TextUtils.isEmpty(tvLanding.text)){
           showToast(getString(R.string.select_landing_screen))
       }else{
           if (isEdit) {
               createNotification("API_CREATE_EDIT_NEW_NOTIFICATION")
           } else {
               createNotification("API_CREATE_NEW_NOTIFICATION")
           }
       }
    }

    /**
     * Direct presenter path. Edit sets RESULT_OK before the call returns; the screen closes later
     * through onSuccess.
     */
    private fun sendNotification() {
        if(isEdit){
            presenter.editNotification(buildNotificationJson(), notificationId)
            setResult(Activity.RESULT_OK)
        }else{
            presenter.createNotification(buildNotificationJson())
        }
    }

    /**
     * The tag is passed to the upload service as PARAM_API_TAG. A scheduled time must be after the
     * current time. A remote image goes straight to the presenter; otherwise the service gets the
     * JSON and, when present, the local path.
     */
    private fun createNotification(tag: String?) {
        val calendar = scheduleCalendar ?: return
        //Check if future time is selected
        if (sw_later_schedule.isChecked && presenter.isBeforeCurrentTime(calendar)) {
            showError(getString(R.string.notification_time_should_after_current_time))
            return
        }

        if (isImageAttached) {
            sendNotification()
        } else {
            val intent = Intent(this@CreateNotificationsActivity, AttachmentUploadService::class.java)
            val bundle = Bundle()

            if (!TextUtils.isEmpty(imageName)) {
                val list = ArrayList<String>()
                list.add(imageName!!)
                bundle.putStringArrayList("PARAM_PHOTOS", list)
            }

            // Only an edit sends the notification id, so the service can target the existing
            // notification.
            if(isEdit){
                bundle.putString("PARAM_ID", notificationId)
            }

            bundle.putString("PARAM_NOTIF_TITLE", getString(R.string.sending_notification))
            bundle.putString("PARAM_API_TAG", tag)
            bundle.putString("PARAM_JSON_OBJECT", buildNotificationJson())
            intent.putExtra("PARAM_BUNDLE", bundle)
            startService(intent)

            showMessage(R.string.sending_notification_check_notification_for_details)
            val prop = HashMap<String, Any>()
            prop["tutor_id"] = presenter.getDataManager().getTutorId()
            prop["screen_name"] = "notification"
            AnalyticsTracker.trackEvent("send_notification_click", prop, this@CreateNotificationsActivity)
            // The result is set before onBackPressed so the caller receives RESULT_OK when the
            // screen finishes.
            setResult(Activity.RESULT_OK)
            onBackPressed()
        }

        (applicationContext as ValmeraApplication).getEventBus().send(NotificationCreatedEvent())
    }

    var textLength = 0
    /**
     * Builds the request body. New notifications add recipients joined with ", " and id arrays
     * from each selected list's values; allCourses and allBatches are added only when not -1, and
     * unselected arrays whenever their list is not null, even if empty. The landing choice,
     * schedule, SMS flag and non-empty image fields follow.
     */
    private fun buildNotificationJson(): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty("notificationText", et_notification_text.text.toString())
        jsonObject.addProperty("notificationType", et_notification_title.text.toString())


        if (!isEdit) {
            recipientLabels?.let { it ->
                jsonObject.addProperty("recipients", it.joinToString())
            }

            if (hasCourses) {
                val coursesArray = JsonArray()
                selectedCourses!!.forEach {
                    coursesArray.add(it.value)
                }
                jsonObject.add("courseIdArr", coursesArray)
            }

            if (allCourses == null || allCourses != -1)
                jsonObject.addProperty("allCourses", allCourses)

            if (hasBatches) {
                val batchesArray = JsonArray()
                selectedBatches!!.forEach {
                    batchesArray.add(it.value)
                }
                jsonObject.add("batchIdArr", batchesArray)
            }

            if (allBatches == null || allBatches != -1)
                jsonObject.addProperty("allBatches", allBatches)

            if (hasAppDownloads) {
                jsonObject.addProperty("appDownloads", appDownloadsRecipient?.value)
            }

            if (unselectedBatches != null) {
                val unselectedBatchesArray = JsonArray()
                unselectedBatches!!.forEach {
                    unselectedBatchesArray.add(it.value)
                }
                jsonObject.add("unselectedBatchIdArr", unselectedBatchesArray)
            }

            if (unselectedCourses != null) {
                val unselectedCourseArray = JsonArray()
                unselectedCourses!!.forEach {
                    unselectedCourseArray.add(it.value)
                }
                jsonObject.add("unselectCourseIdArr", unselectedCourseArray)
            }
        }

        // landingModel is serialised into a string field; populateFromNotification parses this
        // back when editing.
        jsonObject.addProperty("deeplinkForEdit", Gson().toJson(landingModel))

        // The schedule is read back from the displayed label, so the text set by the pickers is
        // what is sent. It is converted from the DATE_FORMAT and TIME_FORMAT display form to the
        // ISO-style pattern, and an empty string means "send now".
        if (sw_later_schedule.isChecked) {
            scheduleCalendar?.let {
                val sDate = tv_data_time_schedule.text.toString()
                val dateFormat = String.format(getString(R.string.comma_separated_full_date_time), DateUtils.DATE_FORMAT, DateUtils.TIME_FORMAT)
                jsonObject.addProperty("scheduledAt", DateUtils.convertFormat(sDate, dateFormat, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            }
        } else {
            jsonObject.addProperty("scheduledAt", "")
        }

        jsonObject.addProperty("sendSMS", if (cb_send_sms_homework_old.isChecked) 1 else 0)
        if (!TextUtils.isEmpty(imageUrl)) jsonObject.addProperty("imageUrl", imageUrl)
        if (!TextUtils.isEmpty(imageName)) jsonObject.addProperty("imageName", imageName)

        return Gson().toJson(jsonObject, JsonObject::class.java)
    }

    /**
     * Opens the date picker at the current schedule, with today as the earliest date. Picking a
     * date writes year, month and day into scheduleCalendar and then opens the time picker.
     */
    fun onSelectDateTimeClicked() {
        clearFocusAndHideKeyboard()
        val fragment = DatePickerFragment()
        scheduleCalendar?.let {
            fragment.setDate(it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DATE])
        }
        fragment.setMinDate(Calendar.getInstance().getTimeInMillis())
        fragment.setListener { year, month, day ->
            scheduleCalendar?.set(Calendar.YEAR, year)
            scheduleCalendar?.set(Calendar.MONTH, month)
            scheduleCalendar?.set(Calendar.DATE, day)
            showTimePicker()
        }
        fragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * The time picker sets hour and minute, then refreshes the label that buildNotificationJson
     * reads.
     */
    private fun showTimePicker() {
        val timePickerFragment = TimePickerFragment()
        scheduleCalendar?.let {
            timePickerFragment.setTime(it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE], false)
        }
        timePickerFragment.setListener { hour, minute ->
            scheduleCalendar?.set(Calendar.HOUR_OF_DAY, hour)
            scheduleCalendar?.set(Calendar.MINUTE, minute)
            scheduleCalendar?.time?.let {
                tv_data_time_schedule.text = DateUtils.formatDateTime(it.time)
            }
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Sends the current selection so the picker can preselect it; the existing comment in
     * onActivityResult explains why the has* flags are cleared here. In edit mode recipients
     * cannot change, so only a toast is shown.
     */
    private fun openRecipientPicker() {
        if (!isEdit) {
            val intent = Intent(this@CreateNotificationsActivity, NotificationRecipientsActivity::class.java)
            intent.putExtra("PARAM_ALL_COURSES_SELECTED", allCourses)
            intent.putExtra("PARAM_ALL_BATCHES_SELECTED", allBatches)

            if (selectedBatches != null) {
                hasBatches = false
                intent.putExtra("PARAM_SELECTED_BATCHES_ARRAY", selectedBatches)
            }

            if (selectedCourses != null) {
                hasCourses = false
                intent.putExtra("PARAM_SELECTED_COURSES_ARRAY", selectedCourses)
            }

            if (appDownloadsRecipient != null) {
                hasAppDownloads = false
                intent.putExtra("PARAM_APP_DOWNLOADS_OBJECT", appDownloadsRecipient)
            }

            if (unselectedBatches != null)
                intent.putExtra("PARAM_UNSELECTED_BATCHES_ARRAY", unselectedBatches)

            if (unselectedCourses != null)
                intent.putExtra("PARAM_UNSELECTED_COURSES_ARRAY", unselectedCourses)

            startActivityForResult(intent, REQUEST_RECIPIENT)
        } else {
            Toast.makeText(this, getString(R.string.you_cant_edit_this), Toast.LENGTH_SHORT).show()
        }
    }

    // Rounded width-to-height ratio; 2 means the expected 2:1 banner
    private fun getImageResolutionStatus(width: Int, height: Int): Int {
        // Width is converted to Double before dividing. For example, 1200x600 gives 2 and
        // 1100x600 gives 2. A height of 0 does not give a finite ratio.
        val ratio: Double = width.toDouble() / height

        return ratio.roundToInt()
    }

    /**
     * Opens the photo picker only when both storage-write and camera permissions are held;
     * otherwise it asks for the permissions that the presenter reports as needed.
     */
    private fun requestImagePermissions(clickFrom: String) {
        val prop = HashMap<String, Any?>()
        prop["isEdit"] = isEdit
        prop["clickFrom"] = clickFrom
        logEvent("Notification add image")
        if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && hasPermission("android.permission.CAMERA")) {
            prop["cameraPermission"] = true
            openFilePicker()
        } else {
            prop["cameraPermission"] = false
            val permissionList = presenter.getPermissionRequests("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")
            askPermissions(346, *permissionList)
        }
    }

    /**
     * Maps the bottom-sheet option ids defined in the companion object to the two attachment
     * sources.
     */
    override fun onBottomSheetItemSelected(dtoData: MyBottomSheetDTO, type: String?) {
        when (dtoData.getOptionId()) {
            BOTTOM_SHEET_VALUE_PEN -> {
                openLibraryWebView(clickFrom)
            }
            BOTTOM_SHEET_VALUE_PDF -> {
                requestImagePermissions(clickFrom)
            }
        }
    }

    /**
     * Opens the web-view screen through DeepLinkHandler. If no intent is built nothing happens;
     * the picked image comes back under REQUEST_IMAGE_FROM_WEBVIEW.
     */
    private fun openLibraryWebView(clickFrom: String) {
        val deepLinkModel = DeeplinkModel()
        deepLinkModel.setScreen("UTIL_WEBVIEW")
        deepLinkModel.setParamOne("https://library.example/?token={hash}")
        val intent: Intent = DeepLinkHandler.getDeeplinkIntent(this, deepLinkModel) ?: return
        startActivityForResult(intent, REQUEST_IMAGE_FROM_WEBVIEW)
    }

    /**
     * The donut changes only while the body is non-blank, so a reply that arrives after the text
     * was cleared does not overwrite the 0 set by the watcher. The info sheet is built once, from
     * the first reply with messages.
     */
    override fun onSmsCountLoaded(smsCountDetail: SmsCountDetailModel?) {
        if (smsCountDetail == null) return

        if (!et_notification_text.text.isNullOrBlank()) {
            donut_progress.setText(smsCountDetail.smsLength.toString())
            donut_progress.progress = smsCountDetail.smsPercentage
        }
        if (smsInfoDialog == null) {
            if (smsCountDetail.infoMessageList != null && !smsCountDetail.infoMessageList!!.isEmpty()) {
                smsInfoDialog = SmsInfoBottomSheet.newInstance(smsCountDetail.infoMessageList)
            }
        }
    }

    /**
     * Called by the presenter after a direct create or edit, and closes the screen.
     */
    override fun onSuccess() {
        onBackPressed()
    }

    /**
     * Edit mode ignores removals. A chip is matched by its text, case-insensitively: "Course(s)"
     * or "Batch(s)" clears that group and resets its all* value to -1, and anything else is taken
     * as the app-downloads chip. This depends on the labels built from course_s and batch_s
     * containing those words.
     */
    override fun onRecipientRemoved(position: Int) {
        recipientLabels?.let {
            if (it.size < 1) return

            if (!isEdit) {
                val item = it[position]
                when {
                    item.contains("Course(s)", true) -> {
                        hasCourses = false
                        allCourses = -1
                        selectedCourses?.clear()
                        it.removeAt(position)
                        recipientsAdapter?.setRecipients(it)
                    }

                    item.contains("Batch(s)", true) -> {
                        hasBatches = false
                        allBatches = -1
                        selectedBatches?.clear()
                        it.removeAt(position)
                        recipientsAdapter?.setRecipients(it)
                    }
                    else -> {
                        hasAppDownloads = false
                        appDownloadsRecipient = null
                        it.removeAt(position)
                        recipientsAdapter?.setRecipients(it)
                    }
                }
            }
        }
    }

    /**
     * The presenter field is filled by injection, so onAttach must come after inject.
     */
    private fun injectDependencies() {
        val activityComponent = getActivityComponent()
        activityComponent?.inject(this)
        presenter.onAttach(this)
    }

    private fun logEvent(eventsName: String) {
        EventLogger.logEvent(eventsName)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A screen opened from a deep link goes to LoginLandingActivity on back and clears the flag;
     * otherwise the default back behavior runs.
     */
    override fun onBackPressed() {
        if (isFromDeepLink) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
            isFromDeepLink = false
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Called before the date picker opens, so the keyboard does not cover it.
     */
    private fun clearFocusAndHideKeyboard() {
        et_notification_text.clearFocus()
        et_notification_title.clearFocus()
        hideKeyboard()
    }
}
