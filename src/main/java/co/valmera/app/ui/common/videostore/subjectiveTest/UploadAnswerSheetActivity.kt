/*
 * Lets a student gather answer-sheet photos from a photo picker or the camera, shows them in a
 * list, uploads the ones not yet uploaded and then submits the whole set for a subjective test.
 * Setup reads the intent extras, wires the toolbar, list and buttons, and opens the image bottom
 * sheet straight away. Picker and camera requests pass through permission checks before launching,
 * and their results come back in onActivityResult, which grows the shared attachments list and
 * refreshes the count, limit views and submit background. Submitting sends pending local paths
 * through AttachmentUploadDialog, offers a retry on failures, and otherwise calls the view model,
 * whose upload result drives the progress indicator and the follow-up deeplink.
 */
package co.valmera.app.ui.common.videostore.subjectiveTest

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.subjectiveTest.SubjectiveTestMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityUploadAnswerSheetBinding
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.attachment.AttachmentUploadDialog
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.test.answersheet.AttachmentAdapter
import co.valmera.app.ui.common.test.answersheet.UploadAnswerSheetViewModel
import co.valmera.app.ui.common.test.answersheet.UploadImageBottomSheet
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.DeeplinkHandler
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.PermissionEvent
import co.valmera.app.utils.isValidFile
import java.io.File
import java.util.Calendar

/**
 * onActivityResult treats this request code as a picker result and reads the chosen URIs under the
 * "SELECTED_PHOTOS" key.
 */
private const val REQUEST_CODE_PICK_FILES = 233
/**
 * Used both as the camera intent's request code and as the request code of the camera permission
 * event.
 */
private const val REQUEST_CODE_CLICK_PHOTO = 1020

/**
 * Besides being the screen, it is the listener handed to UploadImageBottomSheet in
 * showImagePicker.
 */
class UploadAnswerSheetActivity : BaseActivity(), UploadImageBottomSheet.Listener {

    /**
     * Set in onCreate and cleared in onDestroy, so requireBinding fails after destruction.
     */
    private var binding: ActivityUploadAnswerSheetBinding? = null

    /**
     * Cap on the number of attachments; it decides whether the add view or the max-limit view
     * shows, and it is the picker's max count. A missing FILES_COUNT extra keeps 30.
     */
    private var maxFiles: Int = 30
    /**
     * Stays null when TEST_DETAILS is absent, and submitAttachments then does nothing.
     */
    private var testMetaData: SubjectiveTestMetaData? = null

    private lateinit var viewModel: UploadAnswerSheetViewModel
    private var attachmentAdapter: AttachmentAdapter? = null
    /**
     * The screen's single source of attachments: the adapter is given this same instance through
     * submitList, and upload, retry and submit all read it.
     */
    private val attachments: ArrayList<Attachment> = ArrayList()

    /**
     * Only set on Android 10 and below, where the camera writes to a plain file.
     */
    private var cameraFile: File? = null
    /**
     * Where the camera is told to write its photo; onActivityResult reads it back on newer
     * versions.
     */
    private var cameraUri: Uri? = null

    /**
     * The view model must exist before initView, because observeViewModel and the permission
     * requests use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUploadAnswerSheetBinding.inflate(layoutInflater)
        setContentView(requireBinding().root)
        viewModel = ViewModelProvider(this, viewModelFactory)[UploadAnswerSheetViewModel::class.java]
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    /**
     * readIntentExtras runs first so maxFiles is already set when showImagePicker hands it to the
     * bottom sheet.
     */
    private fun initView() {
        readIntentExtras()
        injectDependencies()
        setupToolbar()
        observeViewModel()
        showImagePicker()
        setupClickListeners()
    }

    /**
     * Also builds the attachment list and sets the counter to zero sheets.
     */
    private fun setupClickListeners() {
        setupAttachmentList()
        requireBinding().addAnswerSheetView.setOnClickListener {
            showImagePicker()
        }
        requireBinding().answerSheetCount.text = this@UploadAnswerSheetActivity.resources.getQuantityString(
            R.plurals.x_answer_sheet, 0, 0
        )
        // The show and hide buttons swap visibility, so only one of them is visible at a time.
        requireBinding().hideHintButton.setOnClickListener {
            requireBinding().showHintButton.visibility = View.VISIBLE
            requireBinding().hideHintButton.visibility = View.GONE
            requireBinding().hintLayout.visibility = View.GONE
        }
        requireBinding().showHintButton.setOnClickListener {
            requireBinding().showHintButton.visibility = View.GONE
            requireBinding().hideHintButton.visibility = View.VISIBLE
            requireBinding().hintLayout.visibility = View.VISIBLE
        }
        requireBinding().submitButton.setOnClickListener {
            uploadSelectedFiles()
        }
        // This view takes the add view's place once the limit is reached, and tapping it explains
        // the cap.
        requireBinding().maxLimitView.setOnClickListener {
            showToast(getString(R.string.max_x_files_can_be_added, maxFiles))
        }
    }

    /**
     * Throws IllegalArgumentException when the binding is null, that is after onDestroy.
     */
    private fun requireBinding(): ActivityUploadAnswerSheetBinding {
        return requireNotNull(binding)
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
    }


    /**
     * The toolbar is reached both through the binding and through findViewById by the same id; its
     * navigation click behaves like the back button.
     */
    private fun setupToolbar() {
        requireBinding().toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.back_to_question_paper)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * LOADING shows progress and the other two states hide it. On SUCCESS a non-null payload goes
     * to DeeplinkHandler with the current test's type; a null payload ends there.
     */
    private fun observeViewModel() {
        viewModel.uploadResult.observe(this) { result ->
            when (result.status) {
                ResourceStatus.LOADING -> {
                    showProgress()
                }
                ResourceStatus.SUCCESS -> {
                    hideProgress()
                    result.data?.let {
                        DeeplinkHandler.handleDeeplink(
                            this,
                            it,
                            viewModel.currentTest.type
                        )
                    }
                }
                ResourceStatus.ERROR -> {
                    hideProgress()
                }
            }
        }
    }

    private fun readIntentExtras() {
        // The extra is a string that is parsed with toInt, so a non-numeric value throws
        // NumberFormatException, while a missing one falls back to 30.
        maxFiles = intent.getStringExtra("FILES_COUNT")?.toInt()
            ?: 30

        val jsonTestMetaData = intent.getStringExtra("TEST_DETAILS")
        if (jsonTestMetaData != null) {
            // The test ids needed for submission come from this JSON.
            testMetaData =
                Gson().fromJson(jsonTestMetaData, SubjectiveTestMetaData::class.java)
        }
    }

    private fun setupAttachmentList() {
        findViewById<RecyclerView>(R.id.rvAttachmentList).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(
                this@UploadAnswerSheetActivity
            )
            // The adapter starts with an empty list; the real items arrive later through
            // submitList.
            attachmentAdapter = AttachmentAdapter(ArrayList())
            adapter = attachmentAdapter
        }

        attachmentAdapter?.setListener(object : AttachmentAdapter.Listener {
            // Removing an item frees a slot, so the add view comes back and the limit view hides.
            // Removal uses Attachment equality, and an empty list brings back the user hint.
            override fun onRemove(attachment: Attachment) {
                requireBinding().addAnswerSheetView.visibility = View.VISIBLE
                requireBinding().maxLimitView.visibility = View.GONE
                if (attachments.isNotEmpty()) {
                    attachments.remove(attachment)
                    attachmentAdapter?.notifyDataSetChanged()
                }
                if (attachments.isEmpty())
                    findViewById<AppCompatTextView>(R.id.tvUserHintMessage).visibility = View.VISIBLE
                requireBinding().answerSheetCount.text = this@UploadAnswerSheetActivity.resources.getQuantityString(
                    R.plurals.x_answer_sheet, attachments.size, attachments.size
                )
                updateBackground()
            }

            // This only checks storage permission. The picker itself opens from
            // handlePermissionResult once a StoragePermission event is granted.
            override fun onAddClick() {
                requestStoragePermission()
            }
        })
    }

    private fun openFilePicker() {
        // Example with maxFiles 30: at 29 attachments the add view shows and the picker opens; at
        // 30 only the limit view shows and nothing opens.
        requireBinding().addAnswerSheetView.visibility = ViewUtils.toVisibility(attachments.size < maxFiles)
        requireBinding().maxLimitView.visibility = ViewUtils.toVisibility(attachments.size >= maxFiles)

        if (attachments.size < maxFiles) {
            val selectedUris = ArrayList<Uri>()
            // The current attachments are preselected, so the picker's max count covers both the
            // old and the new picks.
            selectedUris.addAll(FileUtils.getUris(attachments))

            droidninja.filepicker.FilePickerBuilder.instance
                .setMaxCount(maxFiles)
                .setSelectedFiles(selectedUris)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(droidninja.filepicker.models.sort.SortingTypes.NAME)
                .pickPhoto(this)
        }
    }

    private fun showImagePicker() {
        // The bottom sheet receives the same cap as the picker.
        val uploadImageBottomSheet = UploadImageBottomSheet.newInstance(maxFiles)
        uploadImageBottomSheet.setListener(this)
        uploadImageBottomSheet.show(supportFragmentManager, "UploadImageBottomSheet")
    }

    private fun launchCamera() {
        val currentDate = Calendar.getInstance().time
        // The file name is the current date and time joined through a string resource; it becomes
        // the display name or part of the file name.
        val filename = String.format(
            getString(R.string.comma_separated_full_date_time),
            DateUtils.formatDate(currentDate, DateUtils.DATE_FORMAT),
            DateUtils.formatDate(currentDate, DateUtils.TIME_FORMAT)
        )
        // Up to Android 10 the photo goes to a file; newer versions insert it into MediaStore
        val useLegacyStorage = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q

        cameraFile = if (useLegacyStorage) {
            // The legacy file sits at the root of external storage, named "SubTest
            // <filename>.png".
            File(Environment.getExternalStorageDirectory(), "SubTest $filename.png")
        } else {
            null
        }

        // On newer versions a MediaStore row is inserted first, and its content URI is the
        // camera's output target; insert can return null.
        cameraUri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().also {
                it.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                it.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            }
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            cameraFile?.let {
                // The file is wrapped in a content URI so the camera app can be given access to it
                // through the grant flags below.
                FileProvider.getUriForFile(
                    this,
                    resources.getString(R.string.valmera_provider_authority),
                    it
                )
            }
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        startActivityForResult(takePictureIntent, REQUEST_CODE_CLICK_PHOTO)
    }

    /**
     * Request code 1017 is also used by onFilePickerPermissionResult for the same storage event.
     */
    private fun requestStoragePermission() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            attachmentAdapter?.setEnabled(true)
        } else {
            attachmentAdapter?.setEnabled(false)
            requestPermissionEvent(
                PermissionEvent.StoragePermission(
                    1017,
                    viewModel.checkPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )
                )
            )
        }
    }

    /**
     * Whatever the request code or result, the tail of this method recomputes the count text, the
     * limit and add views and the submit background from the current list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_PICK_FILES -> {
                if (resultCode == RESULT_OK && data != null) {
                    val selectedPhotos =
                        FileUtils.pickedUris(data, "SELECTED_PHOTOS")
                    if (!selectedPhotos.isNullOrEmpty()) {
                        // Nothing is added when the picker is cancelled or returns no URIs.
                        addPickedPhotos(selectedPhotos, attachments)
                    }
                }
            }

            REQUEST_CODE_CLICK_PHOTO -> {
                if (resultCode == RESULT_OK) {
                    // The URI is taken from the same place launchCamera wrote to: the MediaStore
                    // URI on newer versions, otherwise a file URI built from cameraFile.
                    val uri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        cameraUri
                    } else {
                        cameraFile?.let { Uri.fromFile(it) }
                    }
                    // This is computed from the size before the new photo is added; the visibility
                    // is set again from the new size at the end of the method.
                    val showCamera = ViewUtils.isLimitReached(attachments.size, maxFiles).not()
                    requireBinding().addAnswerSheetView.visibility = ViewUtils.toVisibility(showCamera)
                    updateBackground()
                    // Camera photos are appended without the duplicate or extension checks that
                    // picked photos go through.
                    attachments.add(FileUtils.createAttachment(uri.toString(), this))
                    requireBinding().emptyView.visibility = View.GONE
                    attachmentAdapter?.submitList(attachments)
                }
            }
        }
        requireBinding().answerSheetCount.text = this.resources.getQuantityString(
            R.plurals.x_answer_sheet,
            attachments.size,
            attachments.size
        )
        requireBinding().maxLimitView.visibility = ViewUtils.toVisibility(attachments.size >= maxFiles)
        requireBinding().addAnswerSheetView.visibility = ViewUtils.toVisibility(attachments.size < maxFiles)
        updateBackground()
    }


    /**
     * The camera needs both storage and camera permission; without them, a CameraPermission event
     * with the camera request code is raised instead.
     */
    override fun onCameraPermissionResult() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(
                Manifest.permission.CAMERA
            )
        ) {
            launchCamera()
        } else {
            requestPermissionEvent(
                PermissionEvent.CameraPermission(
                    REQUEST_CODE_CLICK_PHOTO,
                    viewModel.checkPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )
                )
            )
        }
    }

    /**
     * The picker needs storage permission only, though the event also asks for camera permission.
     */
    override fun onFilePickerPermissionResult() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFilePicker()
        } else {
            requestPermissionEvent(
                PermissionEvent.StoragePermission(
                    1017,
                    viewModel.checkPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )
                )
            )
        }
    }

    /**
     * Only attachments with a blank url are uploaded. The batch size is kept so the failure dialog
     * can tell "all failed" from "some failed": with 3 pending and 3 failed the generic message
     * shows, with 1 failed it reads "1" plus the text. If nothing is pending, an already uploaded
     * list is submitted directly, and an empty list does nothing.
     */
    private fun uploadSelectedFiles() {
        val pendingFiles = getPendingLocalPaths()
        val selectedFilesCount = pendingFiles.size

        if (pendingFiles.size > 0) {
            // Files that fail the check stop the whole upload before any dialog opens.
            if (areFilesValid(pendingFiles).not()) {
                showMessage(R.string.file_should_be_1kb_40mb)
                return
            }
            AttachmentUploadDialog(
                this,
                pendingFiles,
                viewModel.dataManager,
                object : AttachmentUploadDialog.AttachmentUploadListener {
                    override fun onUploaded(attachmentsArray: ArrayList<Attachment>) {
                        val failedFilesCount = countUploadedAttachments(attachmentsArray)
                        if (failedFilesCount > 0) {
                            showUploadFailedDialog(failedFilesCount, failedFilesCount == selectedFilesCount)
                        } else {
                            // The full attachments list is submitted, not just the items returned
                            // by the dialog.
                            submitAttachments(attachments)
                        }
                    }

                    override fun onCancelled() {
                        showMessage(R.string.attachment_upload_cancelled)
                    }
                }, false
            ).show()
        } else if (attachments.isNotEmpty()) {
            submitAttachments(attachments)
        }
    }

    /**
     * Retry path from the failure dialog. Only items still without a url are sent again, and
     * failures here always get the count message. When nothing is pending it submits even if the
     * list is empty.
     */
    private fun uploadPendingFiles() {
        val pendingFiles = getPendingLocalPaths()
        if (pendingFiles.size > 0) {
            AttachmentUploadDialog(
                this,
                pendingFiles,
                viewModel.dataManager,
                object : AttachmentUploadDialog.AttachmentUploadListener {
                    override fun onUploaded(attachmentsArray: ArrayList<Attachment>) {
                        val failedFilesCount = countUploadedAttachments(attachmentsArray)
                        if (failedFilesCount > 0) {
                            showUploadFailedDialog(failedFilesCount, false)
                        } else {
                            submitAttachments(attachments)
                        }
                    }

                    override fun onCancelled() {
                        showMessage(R.string.attachment_upload_cancelled)
                    }
                }, false
            ).show()
        } else {
            submitAttachments(attachments)
        }
    }

    // Counts the attachments whose upload failed and refreshes each one in the list
    private fun countUploadedAttachments(attachmentsArray: ArrayList<Attachment>): Int {
        return attachmentsArray
            .count { it.isUploaded == 2 }
            .also {
                attachmentsArray.forEach {
                    refreshAttachmentInList(it)
                }
            }
    }

    /**
     * The positive button retries through uploadPendingFiles, and the negative button leaves
     * things as they are.
     */
    private fun showUploadFailedDialog(failedFilesCount: Int, isAllFailed: Boolean) {
        val message = if (isAllFailed) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            "$failedFilesCount ${getString(R.string.x_files_failed_to_upload)}"
        }
        ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            message,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(from: Int) {
                    uploadPendingFiles()
                }

                override fun onNegativeClick(from: Int) {

                }
            },
            true,
            getString(R.string.dismiss),
            true
        ).show()
    }

    /**
     * Needs all three ids from the test metadata; if the metadata or any id is null, nothing is
     * sent and no message is shown.
     */
    private fun submitAttachments(attachments: ArrayList<Attachment>) {
        testMetaData?.let { metaData ->
            val testId = metaData.testId
            val studentTestId = metaData.studentTestId
            val contentId = metaData.contentId

            if (testId != null && studentTestId != null && contentId != null) {
                viewModel.uploadAttachments(attachments, testId, studentTestId, contentId)
            }
        }
    }

    /**
     * Keeps only URIs with an allowed image extension, removes duplicates through a set, drops
     * those already in the list and appends the rest. Example: if the picker returns A, B and C,
     * where B is already attached and C is a PDF, only A is appended.
     */
    private fun addPickedPhotos(
        selectedPhotos: ArrayList<Uri>?,
        attachmentsArray: ArrayList<Attachment>?
    ) {
        val uniqueSelectedPhotos = HashSet<Uri>()
        selectedPhotos?.let { photos ->
            uniqueSelectedPhotos.addAll(
                photos.filter { photoUri ->
                    val filePath = FileUtils.getFilePath(this, photoUri.toString())
                    // This takes the file name's last extension, so "scan.page.jpg" gives
                    // ".jpg". A name with no dot gives "." and is rejected.
                    val fileType = "." + File(filePath).extension
                    FileUtils.isValidImageExtension(fileType)
                }
            )
        }
        // An existing attachment counts as a match only if it has a local path and its pathUri
        // equals the picked URI.
        attachmentsArray?.forEach { attachment ->
            if (attachment.localPath.isNotEmpty()
                && uniqueSelectedPhotos.contains(attachment.pathUri)
            ) {
                uniqueSelectedPhotos.remove(attachment.pathUri)
            }
        }

        // Set iteration order is not the order of selection, so new items may be appended in any
        // order.
        uniqueSelectedPhotos.forEach { attachmentsArray?.add(FileUtils.createAttachment(it.toString(), this)) }
        if (attachmentsArray != null) {
            requireBinding().emptyView.visibility = View.GONE
            attachmentAdapter?.submitList(attachmentsArray)
        }
    }

    /**
     * Items are matched by localPath, and every matching index is updated in the adapter; the
     * attachments list itself is not changed here.
     */
    private fun refreshAttachmentInList(attachmentToUpdate: Attachment) {
        attachments.forEachIndexed { index, attachment ->
            if (attachment.localPath == attachmentToUpdate.localPath)
                attachmentAdapter?.updateItem(index, attachmentToUpdate)
        }
    }

    private fun getPendingLocalPaths(): ArrayList<String> {
        val pendingFiles: ArrayList<String> = arrayListOf()
        if (attachments.isNotEmpty())
            pendingFiles.addAll(collectPendingLocalPaths(attachments))
        return pendingFiles
    }

    /**
     * A url that is blank after trimming marks an item as not yet uploaded, and its local path is
     * collected.
     */
    private fun collectPendingLocalPaths(attachmentsArray: ArrayList<Attachment>): ArrayList<String> {
        val paths: ArrayList<String> = ArrayList()
        for (attachment in attachmentsArray) {
            if (attachment.url.trim().isEmpty())
                paths += attachment.localPath
        }
        return paths
    }

    /**
     * Paths whose file does not exist are skipped rather than failing; the first existing file
     * that fails isValidFile makes the result false.
     */
    private fun areFilesValid(pendingFiles: ArrayList<String>): Boolean {
        pendingFiles.forEach {
            val fileToUpload = File(it)
            if (fileToUpload.exists() && fileToUpload.isValidFile().not())
                return false
        }
        return true
    }

    /**
     * The blue background signals that there is something to submit; an empty list gets the plain
     * one.
     */
    private fun updateBackground() {
        if (attachments.isNotEmpty())
            requireBinding().submitButton.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.rounded_blue_corner_bg, null
            )
        else
            requireBinding().submitButton.background =
                ResourcesCompat.getDrawable(resources, R.drawable.rounded_corner_bg, null)
    }

    /**
     * A denial leaves the screen as it is.
     */
    override fun onPermissionsDenied() {

    }

    /**
     * The event type decides the action: a storage grant opens the picker, a camera grant launches
     * the camera, and any other event shows the permission error.
     */
    override fun handlePermissionResult(event: PermissionEvent) {
        super.handlePermissionResult(event)
        if (event is PermissionEvent.StoragePermission)
            openFilePicker()
        else if (event is PermissionEvent.CameraPermission) {
            launchCamera()
        } else {
            showError(getString(R.string.camera_storage_permission_required))
        }
    }

}
