/*
 * Plays a growth video in an ExoPlayer view and offers actions that depend on the
 * PARAM_SOURCE_SCREEN extra. For SOURCE_SCREEN_TEMPLATE, a template preview plays and an edit
 * button either opens recipient details or loads a template form through the view model. For
 * SOURCE_SCREEN_MY_VIDEOS, the stored video plays and share, WhatsApp share, download and delete
 * rows are shown. The view model holds the video or template data, per-title download counts, and
 * the LiveData for form and delete requests, which this activity observes to drive a loading view
 * and navigation. Downloads go through a storage permission check, sharing downloads the file
 * first when it is not on disk, and playback follows the activity lifecycle.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider

import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.databinding.GrowVideoPlayBinding
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.widgets.dialogs.VideoDownloader
import co.valmera.app.ui.tutor.grow.videos.player.GrowVideoPlayViewModel
import co.valmera.app.ui.tutor.grow.videos.utils.FileNameHelper
import co.valmera.app.utils.AudioFileHelper

import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap

class GrowVideoPlayActivity : BaseActivity() {

    companion object {

        /**
         * Puts only the video data and the given source screen string into the intent.
         * readIntentExtras loads that data only when the string is SOURCE_SCREEN_MY_VIDEOS, and
         * PARAM_CATEGORY_TYPE, which this activity reads elsewhere, is not set here, so those
         * reads return null.
         */
        fun createIntent(context: Context, myVideoData: MyVideoTemplateModel, sourceScreen: String): Intent {
            val intent = Intent(context, GrowVideoPlayActivity::class.java)
            intent.putExtra("PARAM_MY_VIDEO_DATA", myVideoData)
            intent.putExtra("PARAM_SOURCE_SCREEN", sourceScreen)
            return intent
        }
    }

    private lateinit var viewModel: GrowVideoPlayViewModel
    private lateinit var binding: GrowVideoPlayBinding
    /**
     * Null until initPlayer runs, which only happens when a preview or video URL exists, and null
     * again after onDestroy. Every use goes through a safe call, so in those states the calls do
     * nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Holds views found by id for findCachedView; entries live as long as the activity, and only
     * successful lookups are stored.
     */
    private val viewCache: LinkedHashMap<Int, View> = LinkedHashMap()



    /**
     * Passes null as the share flag, so a finished download shows its toast without starting a
     * share. The event is tracked whether or not the permission is already held.
     */
    private fun onDownloadClick(view: View) {
        downloadWithPermission(null, viewModel.getMyVideoData()?.shareText)
        trackEvent("grow_video_download_click")
    }

    /**
     * Both share handlers take the same path and differ only in whether the send intent is limited
     * to the WhatsApp package.
     */
    private fun onWhatsappShareClick(view: View) {
        shareVideo(true, viewModel.getMyVideoData()?.shareText)
    }

    private fun onShareClick(view: View) {
        shareVideo(false, viewModel.getMyVideoData()?.shareText)
    }

    private fun onEditClick(view: View) {
        // Returns early when the view is disabled; while a form request loads,
        // onDownloadStateChanged toggles isClickable on the edit button rather than isEnabled.
        if (!view.isEnabled) return
        // courseScreen and batchScreen open RecipientDetailsActivity with a "course" or "batch"
        // type. defaultScreen and any other value request the template form when a template id
        // exists, and that result comes back through onDownloadStateChanged. With no template, no
        // branch starts anything.
        when (viewModel.getVideoTemplate()?.templateFormScreen) {
            "courseScreen" -> {
                val tutorId = viewModel.getVideoTemplate()?.templateId
                // The template id, held in a local named tutorId, is the value passed on; when it
                // is null, no intent is built and the click only records the event.
                val intent = if (viewModel.getVideoTemplate() != null && tutorId != null) {
                    RecipientDetailsActivity.createIntent(
                        this,
                        tutorId,
                        "course",
                        this.intent.getStringExtra("PARAM_CATEGORY_TYPE")
                    )
                } else null
                intent?.let { startActivity(it) }
            }
            "defaultScreen" -> {
                viewModel.getVideoTemplate()?.templateId?.let { templateId ->
                    viewModel.fetchTemplateForm(templateId, null, null)
                }

            }
            "batchScreen" -> {
                val tutorId = viewModel.getVideoTemplate()?.templateId
                val intent = if (viewModel.getVideoTemplate() != null && tutorId != null) {
                    RecipientDetailsActivity.createIntent(
                        this,
                        tutorId,
                        "batch",
                        this.intent.getStringExtra("PARAM_CATEGORY_TYPE")
                    )
                } else null
                intent?.let { startActivity(it) }
            }
            else -> {
                viewModel.getVideoTemplate()?.templateId?.let { templateId ->
                    viewModel.fetchTemplateForm(templateId, null, null)
                }
            }
        }

        // Tracked for every enabled click, including branches that start nothing.
        trackEvent("grow_video_edit_click")

    }

    private fun onDeleteClick(view: View) {
        // Nothing is deleted here; deletion starts only from the dialog's positive button.
        showDeleteDialog()
        trackEvent("grow_video_delete_click")
    }

    /**
     * Handles the template form request started by onEditClick rather than a file download.
     * LOADING shows the loader and blocks the edit button. SUCCESS opens VideoEditFormActivity
     * when a form model is present, and ERROR shows the message. Both end states make the button
     * clickable again.
     */
    private fun onDownloadStateChanged(resource: Resource<GrowVideoTemplateFormModel>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                viewModel.getLoadingView().setLoading(true)
                binding.editButton.isClickable = false
            }
            ResourceStatus.SUCCESS -> {
                viewModel.getLoadingView().setLoading(false)
                val data = resource.data
                // A null form model hides the loader without navigating. SINGLE_TOP avoids a
                // second edit screen when one is already on top.
                data?.videoTemplateFormModel?.let { videoTemplateFormModel ->
                    startActivity(
                        VideoEditFormActivity.createIntent(
                            this,
                            videoTemplateFormModel,
                            false,
                            intent.getStringExtra("PARAM_CATEGORY_TYPE")
                        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                }
                binding.editButton.isClickable = true
            }
            ResourceStatus.ERROR -> {
                viewModel.getLoadingView().setLoading(false)
                showError(resource.error?.localizedMessage)
                binding.editButton.isClickable = true
            }
            else -> {}
        }
    }

    /**
     * Observed only after deletion is confirmed in showDeleteDialog.
     */
    private fun onDeleteStateChanged(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                viewModel.getLoadingView().setLoading(true)
            }
            ResourceStatus.SUCCESS -> {
                viewModel.getLoadingView().setLoading(false)
                showMessage(R.string.video_deleted)
                // If MyVideosActivity is already in the task, CLEAR_TOP closes the activities
                // above it, this one included, so going back does not return to the deleted video.
                Intent(this, MyVideosActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(this)
                }
            }
            ResourceStatus.ERROR -> {
                viewModel.getLoadingView().setLoading(false)
                showError(resource.error?.localizedMessage)
            }
            else -> {}
        }
    }


    /**
     * Expects each option layout to contain a TextView with id item_text and an ImageView with id
     * icon; the drawable is loaded without a theme.
     */
    fun setupOption(text: String, view: View, icon: Int) {
        with(view) {
            findViewById<TextView>(R.id.item_text).text = text
            findViewById<ImageView>(R.id.icon).setImageDrawable(
                ResourcesCompat.getDrawable(resources, icon, null)
            )
        }
    }

    // Picks the media source type from the file extension in the URL
    fun createMediaSource2(uri: Uri): MediaSource {
        // A WebView is created on each call only to read the default web user agent, which is then
        // sent with every media and manifest request.
        val userAgent: String = WebView(this).settings.userAgentString
        return when {
            // These are substring checks on the last path segment, checked in this order.
            // "clip.mp4" plays progressively, "index.m3u8" uses HLS, and "a.mp4.m3u8" is still
            // progressive. Anything else, such as "manifest.mpd", a segment with no extension or a
            // null segment, falls through to DASH.
            uri.lastPathSegment?.contains("mp3") == true || uri.lastPathSegment?.contains("mp4") == true -> {
                val dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
            uri.lastPathSegment?.contains("m3u8") == true ->
                HlsMediaSource.Factory(DefaultHttpDataSource.Factory().setUserAgent(userAgent)).createMediaSource(MediaItem.fromUri(uri))
            else -> {
                // DASH needs two factories, one for media chunks and one for the manifest, both
                // with the same user agent.
                val dashChunkSourceFactory =
                    DefaultDashChunkSource.Factory(DefaultHttpDataSource.Factory().setUserAgent(userAgent))
                val manifestDataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))

            }
        }

    }

    /**
     * Downloads at once only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise the view
     * model supplies the permissions to request under code 345, and this call ends without
     * downloading.
     */
    fun downloadWithPermission(isWhatsappShare: Boolean?, shareText: String?) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadVideo(isWhatsappShare, shareText)
        } else {
            val permissions = viewModel.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestAppPermissions(345, *permissions)
        }
    }

    /**
     * Shares the local copy of the video. If the file exists, it is exposed through FileProvider
     * with a read grant. If not, it is downloaded first, and onDownloaded calls back here with the
     * same flag and text to look the file up again.
     */
    private fun shareVideo(isWhatsappShare: Boolean, shareText: String?) {
        trackEvent("grow_video_share_click", isWhatsappShare)
        val videoTitle = viewModel.getMyVideoData()?.videoTitle
        val downloadUrl = viewModel.getMyVideoData()?.videoUrl
        if (videoTitle != null && downloadUrl != null) {
            // With a download count of 0 for the title, the file named by the title itself is
            // looked up. After two renaming retries the count is 2, and
            // FileNameHelper.getFileName(title, 2) is looked up instead.
            val downloadedFile = if (viewModel.getDownloadCount(videoTitle) == 0) {
                AudioFileHelper.getDownloadedFile(this, videoTitle)
            } else AudioFileHelper.getDownloadedFile(
                this,
                FileNameHelper.getFileName(videoTitle, viewModel.getDownloadCount(videoTitle))
            )
            if (downloadedFile != null && downloadedFile.exists()) {
                FileProvider.getUriForFile(this, resources.getString(R.string.valmera_provider_authority), downloadedFile)?.let { uri ->
                    Intent().apply {
                        action = Intent.ACTION_SEND
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        setDataAndType(uri, contentResolver.getType(uri))
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        // When no app handles the send, the ActivityNotFoundException is caught
                        // and nothing is shown.
                        if (isWhatsappShare) setPackage("com.whatsapp")

                        try {
                            startActivity(this)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }
            } else {
                downloadWithPermission(isWhatsappShare, shareText)
            }
        } else {
            Log.d("GrowVideoPlayActivity", "downloadAndShare: Either Video title or download url was null for video")
        }
    }

    /**
     * initialTitle replaces the video title on retries, and retryCount bounds them. A file already
     * found under the current name ends with a toast, so repeated taps do not download again.
     */
    private fun downloadVideo(
        isWhatsappShare: Boolean?,
        shareText: String?,
        initialTitle: String? = null,
        retryCount: Int = 0
    ) {
        val videoTitle = initialTitle ?: viewModel.getMyVideoData()?.videoTitle
        val downloadUrl = viewModel.getMyVideoData()?.videoUrl

        if (videoTitle != null && downloadUrl != null) {
            val title = videoTitle
            val downloadedFile = if (viewModel.getDownloadCount(videoTitle) == 0) {
                AudioFileHelper.getDownloadedFile(this, videoTitle)
            } else AudioFileHelper.getDownloadedFile(
                this,
                FileNameHelper.getFileName(videoTitle, viewModel.getDownloadCount(videoTitle))
            )

            if (downloadedFile == null || !downloadedFile.exists()) {
                val videoFileName = videoTitle

                // The current title is passed as the file name; cancelling does nothing further.
                VideoDownloader.download(this, videoFileName, downloadUrl, object : VideoDownloader.VideoDownloadListener {
                    override fun onDownloadCancelled() {

                    }

                    override fun onDownloaded(file: File) {
                        showToast(getString(R.string.video_downloaded))
                        // Only share-started downloads pass a non-null flag, so the download
                        // button stops at the toast while the share buttons continue into
                        // shareVideo.
                        isWhatsappShare?.let { shareVideo(isWhatsappShare, shareText) }
                    }

                    override fun onDownloadError(error: String?, status: Int) {
                        // Status 1001 leads to renamed retries at retryCount 0, 1 and 2, and at 3
                        // the error is shown, so at most four attempts run. Each retry bumps the
                        // count for the current title and passes the derived name as initialTitle,
                        // so a later failure counts against that derived name. A null error shows
                        // no toast.
                        if (status == 1001) {
                            if (retryCount < 3) {
                                viewModel.incrementDownloadCount(title)
                                // Retry with a new file name
                                downloadVideo(
                                    isWhatsappShare, shareText, FileNameHelper.getFileName(title, viewModel.getDownloadCount(title)),
                                    retryCount + 1
                                )
                            } else {
                                error?.let { showToast(it) }
                            }
                        } else {
                            error?.let { showToast(it) }
                        }
                    }
                }).show()
            } else {
                showToast(getString(R.string.video_already_downloaded))
            }
        }
    }

    /**
     * Loads one of the two data kinds into the view model, depending on the source screen. A
     * missing or unknown source screen leaves both unset, so onCreate starts no player.
     */
    fun readIntentExtras() {
        if (intent.hasExtra("PARAM_SOURCE_SCREEN")) {
            if (intent.getStringExtra("PARAM_SOURCE_SCREEN") == "SOURCE_SCREEN_TEMPLATE") {
                viewModel.setVideoTemplate(
                    if (intent.hasExtra("PARAM_VIDEO_TEMPLATE_DATA")) intent.getParcelableExtra<VideoTemplate>(
                        "PARAM_VIDEO_TEMPLATE_DATA"
                    ) else null
                )

            } else {
                if (intent.hasExtra("PARAM_SOURCE_SCREEN") && intent.getStringExtra("PARAM_SOURCE_SCREEN") == "SOURCE_SCREEN_MY_VIDEOS") {
                    viewModel.setMyVideoData(
                        if (intent.hasExtra("PARAM_MY_VIDEO_DATA")) intent.getParcelableExtra<MyVideoTemplateModel>(
                            "PARAM_MY_VIDEO_DATA"
                        ) else null
                    )
                }
            }

        }
    }


    fun setupClickListeners() {
        // Reads the source screen straight from the intent, which lets this run before
        // readIntentExtras. Any other value sets no listeners and leaves the layout's default
        // visibility.
        val sourceScreen = intent.takeIf { it.hasExtra("PARAM_SOURCE_SCREEN") }?.getStringExtra("PARAM_SOURCE_SCREEN")

        when (sourceScreen) {
            "SOURCE_SCREEN_TEMPLATE" -> {
                binding.editButton.setOnClickListener { onEditClick(it) }
                showTemplateOptions()
            }

            "SOURCE_SCREEN_MY_VIDEOS" -> {
                showMyVideoOptions()
                binding.apply {
                    delete.root.setOnClickListener { onDeleteClick(it) }
                    download.root.setOnClickListener { onDownloadClick(it) }
                    whatsappShare.root.setOnClickListener { onWhatsappShareClick(it) }
                    share.root.setOnClickListener { onShareClick(it) }
                }
            }
        }
    }

    fun initPlayer(previewUrl: String) {
        val context = binding.playerView.context
        // Seek back and forward each move 10000 ms, which is 10 seconds.
        player = SimpleExoPlayer.Builder(context).setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(10000)
            .build()
        player?.repeatMode = Player.REPEAT_MODE_OFF
        binding.playerView.player = player
        val uri: Uri = Uri.parse(previewUrl)
        val mediaSource: MediaSource = createMediaSource2(uri)
        // resetPosition true starts from position 0, and resetState false keeps the player's other
        // state. playWhenReady then starts playback once enough is buffered.
        player?.prepare(mediaSource, true, false)
        player?.repeatMode = Player.REPEAT_MODE_OFF
        player?.playWhenReady = true
        // The buffering spinner shows even while playback is paused.
        binding.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
    }

    /**
     * Both observers are tied to this activity's lifecycle, so callbacks stop after it is
     * destroyed.
     */
    private fun observeDeleteState() = viewModel.getDeleteVideoLiveData().observe(this) { resource -> onDeleteStateChanged(resource) }
    fun observeDownloadState() =
        viewModel.getTemplateFormLiveData().observe(this) { resource -> onDownloadStateChanged(resource) }

    /**
     * A WhatsApp share of a stored video with an id and a category type yields video_id, category,
     * share_medium = whatsapp and screen_name, plus tutor_id for tutors. With only template data,
     * template_id is set, and category comes from PARAM_CATEGORY_TYPE, or an empty string when
     * that extra is absent.
     */
    fun trackEvent(eventName: String, isWhatsappShare: Boolean? = null) {
        val params = HashMap<String, Any>()
        viewModel.getMyVideoData()?.let { videoData ->
            videoData.videoId?.let { videoId ->
                params["video_id"] = videoId
            }
        }

        if (viewModel.getMyVideoData() == null) {
            viewModel.getVideoTemplate()?.let { template ->
                template.templateId?.let { templateId ->
                    params["template_id"] = templateId
                }
            }
            params["category"] = intent.getStringExtra("PARAM_CATEGORY_TYPE") ?: ""

        }

        // The template branch above runs only without video data, so the two category writes never
        // both happen.
        viewModel.getMyVideoData()?.let { videoData ->
            videoData.categoryType?.let { categoryType ->
                params["category"] = categoryType
            }
        }



        isWhatsappShare?.let { isWhatsappShare ->
            params["share_medium"] = if (isWhatsappShare) "whatsapp" else "others"

        }

        if (viewModel.isTutor()) {
            params["tutor_id"] = viewModel.getDataManager().getUserId()
        }
        params["screen_name"] = "growth_videos_player"
        AnalyticsTracker.logEvent(eventName, params, this)
    }

    fun setupViewModel() {
        // Injection must come first because it supplies viewModelFactory. Every later setup step
        // uses viewModel, so onCreate calls this before them.
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[GrowVideoPlayViewModel::class.java]
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Clears the title so the bar shows only the back arrow.
        binding.toolbar.title = ""

    }

    fun initViews() {
        setupClickListeners()
    }

    fun showTemplateOptions() {

        binding.optionsLayout.visibility = View.GONE
        binding.editButton.visibility = View.VISIBLE


    }


    /**
     * The share row is found through findCachedView while the others use the binding. The !!
     * throws if R.id.share is not in the layout.
     */
    fun showMyVideoOptions() {
        binding.optionsLayout.visibility = View.VISIBLE
        binding.editButton.visibility = View.GONE

        setupOption(resources.getString(R.string.whatsapp_option), binding.whatsappShare.root, R.drawable.ic_whatsapp_green)
        setupOption(resources.getString(R.string.share), findCachedView(R.id.share)!!, R.drawable.ic_white_share_icon)
        setupOption(resources.getString(R.string.download_option), binding.download.root, R.drawable.ic_download_white)
        setupOption(resources.getString(R.string.delete), binding.delete.root, R.drawable.ic_chat_delete_new_white)
    }


    /**
     * The binding must be inflated before any setup touches views, and the view model must exist
     * before readIntentExtras. Template data takes precedence over video data, and a null URL
     * leaves the player null. Only the form observer is registered here; the delete observer is
     * added when deletion is confirmed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = GrowVideoPlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViewModel()
        setupToolbar()
        initViews()
        readIntentExtras()
        val template = viewModel.getVideoTemplate()
        val videoData = viewModel.getMyVideoData()

        when {
            template != null -> {
                template.previewURL?.let { previewUrl -> initPlayer(previewUrl) }
            }

            videoData != null -> {
                videoData.videoUrl?.let { videoUrl -> initPlayer(videoUrl) }
            }
        }
        observeDownloadState()

    }

    /**
     * Pausing before release stops playback, and nulling the field makes later calls skip the
     * released player.
     */
    override fun onDestroy() {
        super.onDestroy()
        pausePlayback()
        player?.release()
        player = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            // The toolbar's up arrow acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called from onResume, so returning to the screen resumes playback; before initPlayer or
     * after release it does nothing.
     */
    fun resumePlayback() {

        player?.playWhenReady = true
    }

    fun pausePlayback() {

        player?.playWhenReady = false
    }

    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    override fun onResume() {
        super.onResume()
        resumePlayback()
    }

    fun showDeleteDialog() {
        val title = resources.getString(R.string.delete_video)
        val message = resources.getString(R.string.delete_video_msg)
        val leftBtn = resources.getString(R.string.delete_caps)
        ConfirmDialog(this, 5, R.drawable.ic_delete_dialog, title, message, leftBtn,
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onPositiveClick(from: Int) {
                        viewModel.getMyVideoData()?.videoId?.let {
                            viewModel.deleteVideo(it)
                        }
                        // Removing existing observers first keeps one observer when deletion is
                        // confirmed more than once, so each result is handled once. The observer
                        // is added even when videoId is null and no request starts. LiveData still
                        // hands the latest value to the new observer once it is active.
                        viewModel.getDeleteVideoLiveData().removeObservers(this@GrowVideoPlayActivity)
                        observeDeleteState()
                    }

                    // Only the positive button acts.
                    override fun onNegativeClick(from: Int) {}
                }, false, "", true).show()

    }

    /**
     * Returns the cached view for an id, or looks it up and caches it only when found. A missing
     * id returns null and is searched again on the next call.
     */
    fun findCachedView(id: Int): View? {
        val view = viewCache[id]

        return view ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }


}
