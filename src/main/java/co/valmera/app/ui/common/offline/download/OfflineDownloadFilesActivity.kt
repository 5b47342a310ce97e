/*
 * Shows the downloaded offline content for one course, or for all courses when no course name is
 * passed, and lets the user search, sort, open, play or remove items. onCreate sets up the
 * toolbar, injects and attaches the presenter, starts a debounced search stream, builds the
 * adapter with a listener for item actions, subscribes to the application's rx bus and asks the
 * presenter to load downloads. The presenter answers through onMediaLoaded. That method pairs each
 * item with the media helper's tracked download by URI, keeps matched media and all documents in a
 * map keyed by id, and hands that map to the adapter. Bus events either update one item's status
 * or reload the whole list. Removal goes through a confirm dialog that deletes the file or the
 * download and then tells the presenter. The bus and search subscriptions are both disposed in
 * onDestroy.
 */
package co.valmera.app.ui.common.offline.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity

import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.material.bottomsheet.BottomSheetDialog

import co.valmera.app.data.model.offline.ContentGroup
import co.valmera.app.data.offline.model.ContentItem
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesAdapter
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesPresenter
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesView
import co.valmera.app.ui.common.offline.helper.MediaHelper
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.FileUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import javax.inject.Inject

/**
 * Acts as the presenter's view, so the presenter's load and refresh results come back through the
 * overridden view methods below.
 */
class OfflineDownloadFilesActivity:BaseActivity(), OfflineDownloadFilesView, MediaHelper.Listener {

    /**
     * Stays null when the launching intent has no PARAM_COURSE_NAME extra. It is passed unchanged
     * to loadDownloads and removeDownload.
     */
    private var courseName :String? = null
    private var compositeDisposable: CompositeDisposable? = null
    private var searchDisposable: Disposable? = null
    /**
     * Created in initSearch only after the text listener is attached. The listener calls it
     * through a safe call, so any text change before that point is dropped.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var adapter: OfflineDownloadFilesAdapter? = null
    @Inject
    lateinit var presenter: OfflineDownloadFilesPresenter<OfflineDownloadFilesView>
    lateinit var etSearch: AppCompatEditText
    lateinit var commonSearchNewUiLayout: ConstraintLayout
    private var mediaHelper: MediaHelper? = null
    /**
     * Taken from the application in onCreate. DeleteConfirmListener uses it only for items that
     * are not documents.
     */
    private var downloadManager: DownloadManager? = null
    /**
     * Rebuilt on every onMediaLoaded. Because it is keyed by item id, two items with the same id
     * collapse into one entry and the later item wins.
     */
    private var contentById = HashMap<String,ContentItem>()

    companion object {
        const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
    }

    /**
     * Must run before the presenter is used, because injection is what sets the lateinit
     * presenter. onCreate calls it after setupToolbar and before the first loadDownloads.
     */
    fun initData() {
        activityComponent.inject(this)
        presenter.onAttach(this)

        if(intent.hasExtra(PARAM_COURSE_NAME)){
            courseName = intent.getStringExtra(PARAM_COURSE_NAME)
        }
    }

    fun initSearch() {
        commonSearchNewUiLayout = findViewById(co.valmera.app.R.id.layout_search_container)
        etSearch = findViewById(co.valmera.app.R.id.et_search)

        etSearch.hint = getString(R.string.search_content)
        findViewById<View>(R.id.view_empty_margin).visibility = View.VISIBLE

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The text is trimmed before it is published, so "  pdf " searches for "pdf" and a
                // query of only spaces becomes an empty string.
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // debounce passes on only the last value after 750 ms without typing. For example, typing
        // "a", then "ab" within 750 ms filters once, with "ab".
        searchSubject = PublishSubject.create()

        // Debounce typing before filtering the list
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    applySearchFilter(it)
                },
                {
                    onSearchError(it)
                }
            )
    }

    /**
     * Both branches hand the same string to the adapter's filter, so an empty query reaches the
     * filter as an empty string.
     */
    private fun applySearchFilter(text: String) {
        if(text.isEmpty()){
            this.adapter?.getFilter()?.filter("")
        }else{
            this.adapter?.getFilter()?.filter(text)
        }
    }

    /**
     * Errors are only printed. Under RxJava rules, onError ends the subscription, so after an
     * error, later typing no longer filters the list.
     */
    private fun onSearchError(it: Throwable) {
        it.printStackTrace()
    }
    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // This title is only the starting one; onMediaLoaded replaces it with the course name or
        // "My Downloads".
        supportActionBar?.title = getString(R.string.offline_downloads)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.tv_sort).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_white, 0, 0, 0)
    }

    /**
     * Reached from onOptionsRequested when an item's downloadState is 3 or 4. The dialog is shown
     * under the tag "DD".
     */
    fun showRemoveDialog(content: ContentItem){
        val confirmationDialog = ConfirmDialogFragment.newInstance(
            cancelText = getString(R.string.cancel_caps),
            okayText = getString(R.string.yes_remove),
            description = getString(R.string.are_you_sure_wanna_remove_this_content_from_offline_downloads),
            title = null
        )

        confirmationDialog.setListener(DeleteConfirmListener(confirmationDialog,content,this))
        confirmationDialog.show(supportFragmentManager, "DD")
    }

    /**
     * A nested class, not an inner one, so it reaches the activity's private downloadManager,
     * presenter and courseName only through the activity reference it is given.
     */
    class DeleteConfirmListener(confirmDialogFragment: ConfirmDialogFragment,
                                content: ContentItem,
                                activity: OfflineDownloadFilesActivity): ConfirmCallback{
        val content = content
        val  activity = activity
        val dialog = confirmDialogFragment
        override fun onConfirm() {
            // Documents are compared by the string form of the DOCUMENT type value. They are plain
            // files deleted at filePath, while every other type is removed from the download
            // manager, using the item's url as the download id.
            if(content.type == AppConstants.ContentType.DOCUMENT.value.toString()){

                val docFile = File(content.filePath)
                docFile.delete()

            }else{
                activity.downloadManager?.removeDownload(content.url)

            }
            // The presenter is told about the removal whichever branch ran, so its store drops the
            // item even for documents.
            activity.presenter.removeDownload(content.id,activity.courseName)
            dialog.dismiss()
        }

        override fun onCancel() {
            dialog.dismiss()
        }
    }

    /**
     * Holds the radio button id chosen on the last Apply and stays 0 until Apply is first tapped.
     */
    private var sortCheckedId = 0
    fun showSortSheet(){
        val bottomSheet = BottomSheetDialog(this)
        val bottomSheetView = layoutInflater.inflate(R.layout.layout_sort, null)

        val applyBut = bottomSheetView.findViewById<Button>(R.id.b_apply)
        val cancelBut = bottomSheetView.findViewById<ImageView>(R.id.iv_close)

        val radioGroup = bottomSheetView.findViewById<RadioGroup>(R.id.radio_group)

        // Declared inside the method, so each sheet that is shown starts with no sort type chosen
        // and not yet applied.
        var sortType = 0
        var applied = false
        applyBut.setOnClickListener {
            applied = true
            sortCheckedId = radioGroup.checkedRadioButtonId
            // radio_btn_three maps to 3, radio_btn_two to 2 and radio_btn_one to 1. When nothing
            // is checked, checkedRadioButtonId is -1, which falls to 0.
            sortType = when (sortCheckedId) {
                R.id.radio_btn_three -> {
                    3
                }
                R.id.radio_btn_two -> {
                    2
                }
                R.id.radio_btn_one -> {
                    1
                }
                else -> {
                    0
                }
            }
           bottomSheet.dismiss()
        }
        // The sort is applied on dismissal only after Apply. Closing with the close button
        // or swiping away leaves the current sort in place. Picking radio_btn_two and
        // tapping Apply gives applySort(2).
        bottomSheet.setOnDismissListener {
            if (applied) adapter?.applySort(sortType)
        }

        cancelBut.setOnClickListener {
            bottomSheet.dismiss()
        }
        bottomSheet.setContentView(bottomSheetView)
        bottomSheet.show()

    }

    /**
     * Clears the swipe spinner right after asking the presenter to reload, without waiting for the
     * load to finish.
     */
    private fun onRefreshRequested() {
        refreshData()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    private fun onSortClicked(view: View) {
       showSortSheet()
    }

    /**
     * A DownloadSocketEvent with a non-null id updates the status of that one item in the adapter.
     * A DownloadUpdateSocketEvent reloads the whole list. Any other event type is ignored.
     */
    private fun onSocketEvent(it: BaseSocketEvent) {
        if(it is DownloadSocketEvent) {
            val id = it.getId()
            if (id != null) {
                adapter?.updateStatus(id, it.getStatus())
            }
        }
        else if(it is DownloadUpdateSocketEvent){
            refreshData()
        }
    }

    private fun onSocketError(it: Throwable) {
        Log.d("sdf", it.message.toString())
    }

    /**
     * Shared by swipe refresh, bus events and activity results, and always reloads with the
     * current courseName.
     */
    override fun refreshData() {
        presenter.loadDownloads(courseName)
    }

    /**
     * Left empty; this screen reacts only to onMediaLoaded among the presenter's load callbacks.
     */
    override fun onFilesLoaded(list: ArrayList<ContentItem>, type: String?) {
    }

    override fun onGroupsLoaded(list: ArrayList<ContentGroup>) {
    }

    override fun onNoDownloads() {
    }


    /**
     * Suppose three items come in: a video whose url matches a tracked download, a document, and a
     * video with no match. The map then keeps two of them and the count shows "(2)". The
     * empty-state views, however, use the full list size of 3.
     */
    override fun onMediaLoaded( list: ArrayList<ContentItem>) {
        contentById.clear()
        for(contentItem in list){
            // Attach the tracked download to each item that has one
            mediaHelper?.downloads?.forEach {
                // The download keys are Uris, so the item's url is parsed before comparing. Only
                // an item that matches gets its download attached and a place in the map.
                if (it.key == Uri.parse(contentItem.url)) {
                    contentItem.download = (it.value)
                    contentById[contentItem.id] = contentItem
            }
        }
            // Documents go into the map even when no tracked download matched them.
            if(contentItem.type == AppConstants.ContentType.DOCUMENT.value.toString()){
                contentById[contentItem.id] = contentItem
            }
        }
        // When nothing survives the matching, finish is called; the rest of this method still runs
        // afterwards.
        if(contentById.isEmpty()){
            finish()
        }
        if(intent.hasExtra(PARAM_COURSE_NAME)) {
            supportActionBar?.title = courseName
        }else{
            supportActionBar?.title = "My Downloads"
        }

        adapter?.updateItems(contentById)
        findViewById<TextView>(R.id.tv_count).text = "("+contentById.size+")"
        // These four visibilities use the size of the incoming list, not the size of the filtered
        // map.
        findViewById<View>(R.id.view_empty_margin).visibility = ViewUtils.getVisibility(list.size>0)
        findViewById<View>(R.id.ll_empty_state).visibility = ViewUtils.getVisibility(!(list.size>0))
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).visibility = ViewUtils.getVisibility(list.size>0)
        commonSearchNewUiLayout.visibility = ViewUtils.getVisibility(list.size>0)


    }
    /**
     * Any request code with RESULT_OK triggers a reload, including code 112, which is used when
     * the player is launched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            refreshData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_download_files)
        // RESULT_OK is set up front, so the caller sees OK whenever this screen closes unless a
        // later call changes it.
        setResult(Activity.RESULT_OK)

        setupToolbar()
        initData()
        initSearch()

        // Both helpers are read before the first loadDownloads, so onMediaLoaded and removal can
        // rely on them being set.
        mediaHelper = (application as ValmeraApplication).mediaHelper
        downloadManager = (application as ValmeraApplication).downloadManager
        compositeDisposable = CompositeDisposable()
            adapter = OfflineDownloadFilesAdapter(arrayListOf(), arrayListOf(),
            object : OfflineDownloadFilesAdapter.Listener {
                // The adapter reports its visible count here. Zero shows the empty state and hides
                // the swipe list.
                override fun onEmptyStateChanged(count: Int) {
                    findViewById<View>(R.id.ll_empty_state).visibility = ViewUtils.getVisibility(!(count>0))
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).visibility = ViewUtils.getVisibility(count>0)

                }

                override fun onItemClicked(content: ContentItem) {
                    // A file that no longer exists on disk is removed through the presenter and a
                    // toast is shown, instead of being opened.
                    if (File(content.filePath).exists()) {
                        // Documents open in PdfViewerActivity with the title, description and file
                        // path as extras. Other files go to FileUtils.openFile.
                        if (ViewUtils.isDocument(content.extension)) {

                            startActivity(
                                Intent(
                                    this@OfflineDownloadFilesActivity,
                                    PdfViewerActivity::class.java
                                )
                                    .putExtra("PARAM_DOC_NAME", content.title)
                                    .putExtra(
                                        "PARAM_DOC_DESCRIPTION",
                                        content.description
                                    )
                                    .putExtra(
                                        "PARAM_DOC_FILE",
                                        content.filePath
                                    )
                            )
                        } else {
                            FileUtils.openFile(
                                this@OfflineDownloadFilesActivity,
                                File(content.filePath)
                            )
                        }
                    } else {
                            presenter.removeDownload(content.id, courseName)
                            showToast(getString(R.string.file_missing_error))
                        }
                    }


                override fun onPlayRequested(content: ContentItem) {
                        // The selected content is stored before the player starts. Request code
                        // 112 makes onActivityResult reload the list when the player returns OK.
                        presenter.setSelectedContent(content)
                    startActivityForResult(
                        ExoPlayerActivity.createIntent(
                            this@OfflineDownloadFilesActivity,
                            content, null, watermarkEnabled = presenter.getOrganizationDetails()?.isWatermarkImg
                        ), 112
                    )

                }
                // Shows the warning dialog whenever the adapter reports that a video is missing.
                override fun onVideoMissing(content: ContentItem) {
                    println("NA VIDEO")
                    showFileMissingDialog()
                }
                // States 0, -1 and 2 do nothing. States 3 and 4 open the remove dialog. Any other
                // state plays the item as .m3u8 through the media helper.
                override fun onOptionsRequested(content: ContentItem) {
                    val downloadState = content.downloadState
                    if (downloadState == 0 || downloadState == -1 || downloadState == 2 || downloadState == 0) return

                    if (downloadState == 4 || downloadState == 3) {
                        showRemoveDialog(content)
                    } else {
                        val renderersFactory =
                            (application as ValmeraApplication).getRenderersFactory(
                                true
                            )
                        // host, courseId and type are converted with toInt, so a non-numeric
                        // string throws NumberFormatException here.
                        mediaHelper?.playMedia(
                            supportFragmentManager,
                            content.title,
                            Uri.parse(content.url),
                            ".m3u8",
                            renderersFactory,
                            false,
                            hostType = content.host.toInt(),
                            id = content.id,
                            courseId = content.courseId.toInt(),
                            contentType = content.type.toInt()
                        )
                    }
                }

            })
        val linearLayoutManager = LinearLayoutManager(
            this,
        )
        findViewById<RecyclerView>(R.id.offline_download_files_recyclerview).apply {
            setLayoutManager(linearLayoutManager)
            addItemDecoration(
                DividerItemDecoration(
                    this@OfflineDownloadFilesActivity,
                    DividerItemDecoration.VERTICAL
                )
            )
            adapter = this@OfflineDownloadFilesActivity.adapter
        }

        // Added to compositeDisposable so that onDestroy ends the bus subscription together with
        // the activity.
        compositeDisposable?.add((applicationContext as ValmeraApplication).rxBus.
        toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onSocketEvent(it)
                },
                {
                    onSocketError(it)
                }
            ))
        // This is the first load. Later loads come from swipe, bus events or activity results.
        presenter.loadDownloads(courseName)
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            onRefreshRequested()
        }
        findViewById<TextView>(R.id.tv_sort).setOnClickListener {
            onSortClicked(it)
        }
    }

    /**
     * The dialog is made non-cancelable, so it closes only through its own button, whose listener
     * does nothing further.
     */
    fun showFileMissingDialog() {
        val confirmDialog = ConfirmDialog(
            this,
            1,
            R.drawable.icon_warning_yellow,
            getString(R.string.video_file_missing_deleted),
            getString(R.string.video_file_missing_message),
            getString(R.string.okay),
            WarningDialogListener(),
            false,
            ""
        )

        confirmDialog.setCancelable(false)
        if(!confirmDialog.isShowing)
            confirmDialog.show()
    }

    /**
     * Both callbacks are empty, so pressing the dialog's button only closes it.
     */
    class WarningDialogListener : ConfirmDialog.ConfirmDialogListener {
        override fun onPositiveClick(id: Int) {
        }

        override fun onNegativeClick(id: Int) {
        }
    }

    /**
     * Disposing both subscriptions stops bus events and debounced searches from reaching views
     * after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable?.dispose()
        searchDisposable?.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * findViewById returns null when the layout has no such view, so the spinner is only set when
     * the swipe layout exists.
     */
    override fun showRefreshing() {
        if(findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) != null) {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = true
        }
    }

    override fun hideRefreshing() {
        if(findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) != null) {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
        }
    }

}
