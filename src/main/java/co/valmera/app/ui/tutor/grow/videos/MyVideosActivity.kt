/*
 * Shows a paged list of the tutor's videos and lets the user delete, download and share each one.
 * onCreate sets up the toolbar, injects and builds the view model, subscribes to its list results
 * and attaches the adapter, then loads the first page when a course is selected. More pages are
 * requested by the scroll listener, and full reloads come from pull-to-refresh and from a
 * successful delete. The swipe layout's refreshing flag serves as the loading indicator. Sharing
 * needs a local file: if the file is missing, the flow checks storage permission, downloads the
 * video, and shares again from the download callback.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.MyVideosTemplatesModel
import co.valmera.app.data.model.grow.videos.VideoList
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityMyVideosBinding
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.common.widgets.dialogs.VideoDownloader
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.tutor.grow.videos.adapter.VideoListAdapter
import co.valmera.app.ui.tutor.grow.videos.utils.VideoFileNamer
import co.valmera.app.ui.tutor.grow.videos.viewmodel.MyVideosViewModel
import co.valmera.app.utils.AudioFileHelper
import java.io.File

class MyVideosActivity : BaseActivity() {

    /**
     * Set in onCreate before any other setup step reads it.
     */
    private lateinit var binding: ActivityMyVideosBinding
    /**
     * Must be assigned before observeVideoList and the adapter callbacks run, which is why
     * setupViewModel is called first in onCreate.
     */
    private lateinit var viewModel: MyVideosViewModel
    /**
     * Nullable so the list observer and the error branch can run safely even when no adapter has
     * been attached yet.
     */
    private var adapter: VideoListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyVideosBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupViewModel()
        observeVideoList()
        setupRecyclerView()

        // Without a selected course nothing is fetched, and the list stays as the layout inflated
        // it.
        if (viewModel.isCourseSelected()) {
            viewModel.fetchVideos(true)
        }
    }

    private fun setupToolbar() {
        binding.toolbar.let {
            it.setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(it)

            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    private fun setupViewModel() {
        // Injection supplies viewModelFactory, so it has to happen before the ViewModelProvider
        // line.
        getActivityComponent().inject(this)

        viewModel = ViewModelProvider(this, viewModelFactory).get(MyVideosViewModel::class.java)
    }

    private fun setupRecyclerView() {
        adapter = VideoListAdapter()
        adapter?.setListener(object : VideoListAdapter.VideoListAdapterListener {
            override fun onDelete(videoId: String) {
                confirmDeleteVideo(videoId)
            }

            override fun onShare(isForWhatsapp: Boolean, title: String?, downloadUrl: String?, shareUrl: String?) {
                shareVideoFile(isForWhatsapp, title, downloadUrl, shareUrl)
            }

            override fun onDownload(title: String?, downloadUrl: String?, shareUrl: String?) {
                // Passing null for isForWhatsapp marks this as a plain download, so onDownloaded
                // shows a message but does not share.
                checkPermissionAndShare(null, title, downloadUrl, shareUrl)
            }

            override fun getCourseId(): Int? {
                // The adapter gets the selected course id only when a course is selected, and null
                // otherwise.
                return if (viewModel.isCourseSelected()) viewModel.selectedCourse.id else null
            }
        })

        binding.rvVideos.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter

            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    if (recyclerView.layoutManager != null) {
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                        val lastVisible = layoutManager!!.findLastVisibleItemPosition()
                        val countVideosList = recyclerView.adapter
                        // Pagination triggers when the last item is visible. For example, with 20
                        // items the last visible index is 19, so 19 + 1 == 20 and the next page is
                        // requested if no load is running and another page exists.
                        if (countVideosList != null && lastVisible + 1 == countVideosList.itemCount) {
                            if(!viewModel.isLoading()) {
                                if (viewModel.hasNextPage()) {
                                    viewModel.fetchVideos(false)
                                }
                            }
                        }
                    }
                }
            })
        }

        binding.swipeRefreshLayout.setOnRefreshListener {
            // A fetch happens only when isAtTop() is false. Because isAtTop() is the negation of
            // the refreshing flag, that means the layout is currently showing its refreshing
            // indicator.
            if (!isAtTop())
                if (::viewModel.isInitialized)
                    viewModel.fetchVideos(true)
        }
    }

    fun confirmDeleteVideo(videoId: String) {
        val title = resources.getString(R.string.delete_video)
        val dialogBody = resources.getString(R.string.delete_video_msg)
        val positiveBtnText = resources.getString(R.string.delete_caps)
        val dialogListener = object : ConfirmDialog.ConfirmDialogListener {
            override fun onPositiveClick(type: Int) {
                if (!viewModel.deleteResult.hasObservers()) {
                    observeDeleteResult()
                }
                // The observer is attached once, before the first deleteVideo call, so the LOADING,
                // SUCCESS and ERROR states of each delete reach observeDeleteResult.
                viewModel.deleteVideo(videoId)
            }

            override fun onNegativeClick(type: Int) {
            }
        }

        // The 5 is passed through to the dialog and comes back as the type argument of
        // onPositiveClick and onNegativeClick.
        ConfirmDialog(this, 5, R.drawable.ic_delete_dialog, title, dialogBody, positiveBtnText, dialogListener, false, "", true)
            .show()
    }

    private fun observeVideoList() {
        viewModel.videoListResult.observe(this, { t ->
            when (t.status) {
                ResourceStatus.LOADING -> showLoading()

                ResourceStatus.SUCCESS -> {
                    val videoList: List<VideoList.Video?>? = (t.data as MyVideosTemplatesModel?)?.list?.myVideosList

                    // A null or empty page switches to the empty view. A non-empty page is handed
                    // to the adapter together with the model's toClear flag.
                    if (videoList != null && videoList.isNotEmpty()) {
                        showEmptyState(false)
                        adapter?.updateList(videoList as ArrayList<VideoList.Video?>?, (t.data as MyVideosTemplatesModel).toClear)
                    } else {
                        showEmptyState(true)
                    }

                    hideLoading()
                }

                ResourceStatus.ERROR -> {
                    // On error, the empty view appears only if nothing is listed yet, so pages
                    // already loaded stay visible after a later page fails.
                    if (adapter?.itemCount == 0) {
                        showEmptyState(true)
                    }

                    hideLoading()
                }
            }
        })
    }

    private fun observeDeleteResult() {
        viewModel.deleteResult.observe(this, { t ->
            when (t.status) {
                ResourceStatus.LOADING -> showLoading()

                ResourceStatus.SUCCESS -> {
                    hideLoading()

                    showMessage(resources.getString(R.string.video_deleted))
                    // After a delete, the adapter is emptied and the first page is reloaded
                    // instead of removing a single row.
                    adapter?.clear()
                    viewModel.fetchVideos(true)
                }

                ResourceStatus.ERROR -> {
                    hideLoading()

                    showErrorMessage(t.error?.localizedMessage)
                }
            }
        })
    }

    /**
     * isForWhatsapp is passed through unchanged. When it is null, the download ends without
     * sharing; when it is non-null, the download callback shares the file.
     */
    private fun checkPermissionAndShare(isForWhatsapp: Boolean?, title: String?, downloadUrl: String?, shareUrl: String?) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadVideo(isForWhatsapp, title, downloadUrl, shareUrl)
            return
        }

        val permissions = viewModel.getPermissionRequests(
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The request code 345 goes to requestPermission together with whatever permission list
        // the view model returns. This method does not retry the download after permission is
        // granted.
        requestPermission(345, *permissions)
    }

    private fun shareVideoFile(isForWhatsapp: Boolean, title: String?, downloadUrl: String?, shareUrl: String?) {
        if (title != null && downloadUrl != null) {
            // A download status of 0 means the file is looked up under the plain title. Any other
            // status looks it up under the name VideoFileNamer builds from the title and that
            // status. downloadVideo uses the same rule, so both methods agree on where the file
            // lives.
            val videoFile: File? = if (viewModel.getDownloadStatus(title) == 0) {
                AudioFileHelper.getDownloadedFile(this, title)
            } else {
                AudioFileHelper.getDownloadedFile(this, VideoFileNamer.buildFileName(title, viewModel.getDownloadStatus(title)))
            }

            if (videoFile?.exists() == true) {
                // The content URI comes from the app's FileProvider authority string, and the
                // receiving app can only read it because of FLAG_GRANT_READ_URI_PERMISSION.
                val uri = FileProvider.getUriForFile(this, resources.getString(R.string.valmera_provider_authority), videoFile)

                if (uri != null) {
                    val shareIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND

                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        setDataAndType(uri, contentResolver.getType(uri))

                        putExtra(Intent.EXTRA_STREAM, uri)
                        // The share URL goes out as text alongside the video stream.
                        putExtra(Intent.EXTRA_TEXT, shareUrl)

                        if (isForWhatsapp) {
                            // When isForWhatsapp is true, the intent is restricted to that single
                            // package. If the package is not installed, startActivity throws the
                            // exception caught below.
                            setPackage("com.whatsapp")
                        }
                    }

                    try {
                        startActivity(shareIntent)
                    } catch (e: ActivityNotFoundException) {
                        // No app can handle the share intent; ignored
                    }
                }
            } else {
                // A missing file sends the flow into permission check and download. The download
                // callback then calls this method again with the same arguments, and the second
                // call finds the file.
                checkPermissionAndShare(isForWhatsapp, title, downloadUrl, shareUrl)
            }
        } else {
            Log.d("GrowVideoPlayActivity", "downloadAndShare: Either Video title or download url was null for video")
        }
    }

    /**
     * retry counts attempts made under new file names; the first call uses the default of 0.
     */
    private fun downloadVideo(isForWhatsapp: Boolean?, title: String?, downloadUrl: String?, shareUrl: String?, retry: Int = 0) {
        if (title != null && downloadUrl != null) {
            val videoFile: File? = if (viewModel.getDownloadStatus(title) == 0) {
                AudioFileHelper.getDownloadedFile(this, title)
            } else {
                AudioFileHelper.getDownloadedFile(this, VideoFileNamer.buildFileName(title, viewModel.getDownloadStatus(title)))
            }

            if (videoFile?.exists() == true) {
                // An existing file is never downloaded again; the user only gets a message.
                showMessage(getString(R.string.video_already_downloaded))
            } else {
                VideoDownloader.download(this, title, downloadUrl, object : VideoDownloader.VideoDownloadListener {
                    override fun onDownloaded(file: File) {
                        showMessage(getString(R.string.video_downloaded))

                        if (isForWhatsapp != null) {
                            shareVideoFile(isForWhatsapp, title, downloadUrl, shareUrl)
                        }
                    }

                    override fun onDownloadError(dialogMessage: String?, failureType: Int) {
                        // Only failureType 1001 triggers a retry, and each retry uses a new name.
                        // Every other failure just shows the dialog message when one is given.
                        if (failureType == 1001) {
                            // Retry under the next file name, at most three times
                            if (retry < 3) {
                                // The status is reset before a new name is built. The recursive
                                // call receives that built name as its title, so its own lookup
                                // and any later retry start from that name rather than the
                                // original title.
                                viewModel.resetDownloadStatus(title)
                                // retry goes 0, 1, 2 across the calls that may retry, which allows
                                // three more attempts. When retry reaches 3, the message is shown
                                // instead.
                                downloadVideo(isForWhatsapp, VideoFileNamer.buildFileName(title, viewModel.getDownloadStatus(title)), downloadUrl, shareUrl, retry + 1)
                            } else if (dialogMessage != null) {
                                showMessage(dialogMessage)
                            }
                        } else if (dialogMessage != null) {
                            showMessage(dialogMessage)
                        }
                    }

                    override fun onDownloadCancelled() {
                    }
                }).show()
            }
        }
    }

    override fun showLoading() {
        binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun hideLoading() {
        binding.swipeRefreshLayout.isRefreshing = false
    }

    fun isAtTop(): Boolean {
        // Returns false while the refresh indicator is showing, which is the condition the refresh
        // listener checks.
        return !binding.swipeRefreshLayout.isRefreshing
    }

    private fun showEmptyState(show: Boolean) {
        // The empty view and the list are always toggled in opposite directions, so exactly one of
        // them is visible.
        binding.layoutEmptyView.root.visibility = show.toVisibility()
        binding.rvVideos.visibility = (!show).toVisibility()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow is delivered as android.R.id.home and is handled as a back press.
        // All other items go to the superclass.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
