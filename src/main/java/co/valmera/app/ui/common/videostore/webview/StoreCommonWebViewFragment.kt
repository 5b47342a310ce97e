/*
 * Hosts a WebView store page and lets its scripts drive native features through a JavaScript
 * bridge named mobile, whose callback methods this fragment implements: video playback, tests,
 * deep links, payments, attachment and ZIP downloads, and camera, microphone and storage
 * permissions. Every native outcome goes back to the page through loadOnWebView, which evaluates a
 * javascript: URL that calls a global page function such as onMobileUpdate or
 * onFileDownloadProgress. newInstance stores the arguments that onCreate reads, and setupViews
 * then registers result launchers, view-model observers and the WebView, in that order. WebView
 * permission requests are held in pendingPermissionRequest until onPermissionEvent brings the
 * user's answer under the matching request code.
 */
package co.valmera.app.ui.common.videostore.webview

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.batchdetail.FileDownloadWorker
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import co.valmera.app.databinding.StoreCommonWebViewBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.chrome.StoreWebChromeClient
import co.valmera.app.ui.common.offline.video.OfflineVideoManager
import co.valmera.app.ui.common.utils.download.AttachmentDownloadListener
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.isValid
import co.valmera.app.ui.common.ext.makeGone
import co.valmera.app.ui.common.ext.makeVisible
import co.valmera.app.ui.common.utils.orFalse
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.common.videostore.webview.StoreWebViewClient
import co.valmera.app.ui.common.videostore.webview.StoreWebViewModel
import co.valmera.app.utils.AppConstants.DownloadState
import co.valmera.app.utils.AppConstants.TestType
import co.valmera.app.utils.AppConstants.YesNo
import co.valmera.app.utils.AudioFileHelper
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.PermissionEvent
import co.valmera.app.utils.contracts.DeeplinkResultContract
import co.valmera.app.utils.contracts.PaymentResultContract
import co.valmera.app.utils.contracts.PlayerResultContract
import co.valmera.app.utils.events.DismissLoaderEvent
import co.valmera.app.utils.events.SubscriptionEvent
import java.io.File
import java.net.URISyntaxException

class StoreCommonWebViewFragment : BaseFragment(),
    WebViewJSBridge.WebViewJSBridgeCallbacks, StoreWebViewClient.Listener, StoreWebChromeClient.FileChooserCallback,
    StoreWebChromeClient.PermissionCallback, StoreWebChromeClient.ProgressCallback {
    /**
     * Each launcher is registered once in registerLaunchers, and each result callback forwards its
     * outcome to a different page function, so a bridge callback must use the launcher whose reply
     * the page expects.
     */
    private var paymentsV2Launcher: ActivityResultLauncher<Intent>? = null
    private var deeplinkLauncher: ActivityResultLauncher<Intent>? = null
    private var webDeeplinkLauncher: ActivityResultLauncher<Intent>? = null
    private var paymentLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Shared by both file-chooser styles of StoreWebChromeClient; its callback picks whichever
     * callback the chrome client is still holding.
     */
    private var fileChooserLauncher: ActivityResultLauncher<Intent>? = null
    private var webChromeClient: StoreWebChromeClient? = null
    private var testLauncher: ActivityResultLauncher<Intent>? = null
    private var playerLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Keeps the latest WebView permission request so onPermissionEvent can grant or deny it once
     * the user answers. Each new request overwrites it, including one that was granted at once.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Lets onSubscribe post its SubscriptionEvent at most once for each fragment instance.
     */
    private var isEventSent = false
    /**
     * Cleared in onCreateView and set in onDestroy; attachment download callbacks check it before
     * they show toasts or start activities.
     */
    private var isViewDestroyed = false
    private var liveClassLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Initial address from the arguments; besides being loaded first, its host counts as an
     * own-page host in isOwnPage.
     */
    private var url: String? = null
    // the page shown, which is given the session's token only when it is one of the org's
    @Volatile
    private var pageUrl: String? = null
    private var binding: StoreCommonWebViewBinding? = null
    private var viewModel: StoreWebViewModel? = null
    private var offlineVideoManager: OfflineVideoManager? = null
    /**
     * Allows only one ZIP download at a time: downloadZIP sets it, and the work observer clears it
     * when the work reaches a finished state.
     */
    private var isDownloading = false
    /**
     * Defaults to YES, so the window is made secure unless the caller passes another value.
     */
    private var secureEnabled: Int? = YesNo.YES.value
    private var disposables: CompositeDisposable = CompositeDisposable()

    companion object {
        private const val PARAM_ARG_URL = "PARAM_ARG_URL"
        private const val PARAM_ARG_ENABLE_SECURE = "PARAM_ARG_ENABLE_SECURE"
        // Arguments set here survive fragment recreation and are read back in onCreate.
        fun newInstance(url: String, enableSecure: Int): StoreCommonWebViewFragment {
            val fragment = StoreCommonWebViewFragment()
            val bundle = Bundle().apply {
                putString(PARAM_ARG_URL, url)
                putInt(PARAM_ARG_ENABLE_SECURE, enableSecure)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(PARAM_ARG_URL)
            // When the key is absent, getInt falls back to YES, which keeps FLAG_SECURE on.
            secureEnabled = it.getInt(PARAM_ARG_ENABLE_SECURE, YesNo.YES.value)
        }
        // The view model is scoped to the host activity, so other fragments of that activity share
        // this instance and its state.
        initViewModel()
        offlineVideoManager =
            (getBaseApplication() as ValmeraApplication).getOfflineVideoManager()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = StoreCommonWebViewBinding.inflate(inflater, container, false)

        // FLAG_SECURE is set on the activity's window, which blocks screenshots and screen
        // recording; nothing in this fragment clears it, so it stays in effect for that activity.
        if (isTrue(secureEnabled)) {
            requireActivity().window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        isViewDestroyed = false
        return binding?.root
    }

    override fun setupViews(view: View?) {
        registerLaunchers()
        observeViewModel()
        setupWebView()
        setupRetryAndOfflineButtons()
        // Listens on the application-wide Rx bus and reacts only to DismissLoaderEvent; stream
        // errors are logged. The subscription ends when onDestroy disposes the composite.
        disposables.add(
            (requireActivity().application as ValmeraApplication).getRxBus().toObservable()
                .subscribe({ event ->
                    if (event is DismissLoaderEvent) {
                        hideLoading()
                    }
                }, { e ->
                    ErrorLogger.logException(Exception(e.message))
                })
        )
    }

    override fun onDestroy() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        // The WebView is torn down here, and the flag set next makes later download callbacks skip
        // any UI work.
        binding?.webView?.destroyWebView()
        isViewDestroyed = true
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    fun canGoBack(): Boolean {
        // Reflects only the WebView's own history; a null binding or WebView gives false.
        return orFalse(binding?.webView?.canGoBack())
    }

    fun canGoBackInWebView(): Boolean {
        // True only when the chrome client reports that it handled back itself; a null client
        // gives false.
        return webChromeClient?.onBackPressed() == true
    }

    fun onMobileBackPressed2() {
        // Calls the page's global onMobileBackPressed function, so the page decides how to go
        // back.
        binding?.webView?.loadUrl("javascript:onMobileBackPressed()")
    }

    private fun observeViewModel() {
        // Observers are tied to the fragment's lifecycle and each one pushes new data into the
        // page; null values are skipped.
        viewModel?.getFileDownloadProgress()?.observe(this) { data ->
            if (data != null) {
                println(data)
                // The value is placed inside a single-quoted JavaScript string, so the page
                // receives it as text and parses it itself.
                loadOnWebView("javascript:onFileDownloadProgress('$data')")
            }
        }
        viewModel?.getOfflineDownloadList()?.observe(this) { data ->
            if (data != null) {
                // Wraps the list under one key, so the page receives an object like
                // {"offlineDownloadedItemList":[...]}.
                val jsonObject = JsonObject().apply {
                    add("offlineDownloadedItemList", data)
                }
                loadOnWebView("javascript:onOfflineDownloadListUpdate('$jsonObject')")
            }
        }
        viewModel?.getAccessTokenUpdate()?.observe(this) { data ->
            if (data != null) {
                // The emitted value only signals a change; the token sent to the page is read
                // fresh from the view model.
                loadOnWebView("javascript:onRefreshAccessToken('${viewModel?.getAccessToken()}')")
            }
        }
    }

    private fun initViewModel() {
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(StoreWebViewModel::class.java)
    }

    private fun registerLaunchers() {
        // Result callbacks are registered here, before the WebView exists, so any bridge call that
        // launches a screen finds its launcher ready.
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val data: Uri? = if (result.data?.data != null && result.resultCode == Activity.RESULT_OK) {
                result.data!!.data
            } else null
            val chromeClient = webChromeClient
            // The multi-file callback takes precedence and is handled by handleFileChooserResult,
            // which only acts under request code 101.
            if (chromeClient?.filePathCallback != null) {
                handleFileChooserResult(101, result.resultCode, result.data)
            } else if (chromeClient?.uploadMessage != null) {
                chromeClient.uploadMessage!!.onReceiveValue(data)
                // Cleared after one delivery, so a later chooser result cannot reach a callback
                // that has already been answered.
                webChromeClient?.uploadMessage = null
            }
        }
        deeplinkLauncher = registerForActivityResult(DeeplinkResultContract()) { result ->
            if (result != null) {
                // Plain deep-link results and plain payment results both reach the page through
                // onMobileUpdate.
                loadOnWebView("javascript:onMobileUpdate('$result')")
            }
        }
        paymentLauncher = registerForActivityResult(PaymentResultContract()) { result ->
            if (result != null) {
                loadOnWebView("javascript:onMobileUpdate('$result')")
            }
        }

        paymentsV2Launcher = registerForActivityResult(PaymentResultContract()) { result ->
            if (result != null) {
                // Only payments launched for the UTIL_PAYMENTS_V2 screen come back here, and they
                // use onPaymentUpdated instead.
                loadOnWebView("javascript:onPaymentUpdated('$result')")
            }
        }

        playerLauncher = registerForActivityResult(PlayerResultContract()) { result ->
            if (result != null) {
                loadOnWebView("javascript:onPlayerClose('$result')")
            }
        }
        testLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result != null) {
                // The callback's result is never null, so onTestAttempted runs every time the test
                // screen returns, whatever its result code.
                loadOnWebView("javascript:onTestAttempted()")
            }
        }

        webDeeplinkLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK results are forwarded, and the WEB_VIEW_CALLBACK extra chooses
                // the page function. For example, INSTALLMENT_PAYMENT_SUCCESS sends
                // {"WEB_VIEW_CALLBACK":"INSTALLMENT_PAYMENT_SUCCESS","paymentStatus":"INSTALLMENT_PAYMENT_SUCCESS"}
                // to onWebviewQuit. A missing or unknown extra calls onWebviewQuit with no
                // argument.
                when (val callback = result.data?.getStringExtra("WEB_VIEW_CALLBACK")) {
                    "INSTALLMENT_PAYMENT_SUCCESS", "INSTALLMENT_PAYMENT_FAILURE" -> {
                        val jsonObject = JsonObject().apply {
                            addProperty("WEB_VIEW_CALLBACK", callback)
                            addProperty("paymentStatus", callback)
                        }
                        loadOnWebView("javascript:onWebviewQuit('$jsonObject')")
                    }
                    "INTERNATIONAL_RELOAD_SCREEN" -> {
                        // When the data extra is absent, string concatenation passes the text
                        // "null" to the page.
                        loadOnWebView(
                            "javascript:onInternationalReloadScreen('" +
                                result.data?.getStringExtra("PARAM_WEB_VIEW_CALLBACK_DATA") + "')"
                        )
                    }
                    else -> loadOnWebView("javascript:onWebviewQuit()")
                }
            }
        }
        liveClassLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Runs on every return from the live-class screen, whatever its result.
            loadOnWebView("javascript:onLiveClassEnd()")
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setupWebView() {
        // The chrome client receives the binding's layouts, progress bar and WebView, and reports
        // file-chooser, permission and progress events back to this fragment.
        webChromeClient = StoreWebChromeClient(
            binding?.nonVideoLayout,
            binding?.videoLayout,
            binding?.progressBar,
            binding?.webView
        ).apply {
            setFileChooserCallback(this@StoreCommonWebViewFragment)
            setPermissionCallback(this@StoreCommonWebViewFragment)
            setProgressCallback(this@StoreCommonWebViewFragment)
        }

        binding?.webView?.webChromeClient = webChromeClient
        // This switch is static, so it turns off remote content debugging for every WebView in the
        // process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)

        val webSettings = binding?.webView?.settings
        webSettings?.apply {
            useWideViewPort = true
            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            // With this mode, an HTTPS page cannot load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // This replaces the whole user-agent string rather than appending to it, so servers
            // see only this value.
            userAgentString = "Mobile-Android"
            setRenderPriority(WebSettings.RenderPriority.HIGH)
        }
        binding?.webView?.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        binding?.webView?.webViewClient = StoreWebViewClient(this)
        // Set before loading, so isOwnPage has an address to check even before the first
        // onPageStarted arrives.
        pageUrl = url
        // The page headers come from the view model, and a missing map becomes empty; a null url
        // loads an empty string.
        binding?.webView?.loadUrl(url.orEmpty(), viewModel?.getPageHeaders().orEmpty())
        binding?.webView?.isLongClickable = false
        // Pages reach this bridge as the global object mobile, and its calls arrive in this
        // fragment's callback methods.
        binding?.webView?.addJavascriptInterface(WebViewJSBridge(this, viewModel), "mobile")
    }

    private fun setupRetryAndOfflineButtons() {
        val retryLayout = binding?.retryLayout
        retryLayout?.let { layout ->
            layout.retryButton.setOnClickListener {
                // Retry shows the progress bar, reloads the current page and hides the retry
                // layout that onShowRetry displayed.
                binding?.progressBar?.let { makeVisible(it) }
                binding?.webView?.reload()
                layout.root.visibility = View.GONE
            }
            // The shortcut to offline downloads is shown only when the view model reports the
            // feature is enabled.
            layout.offlineDownloadsText.visibility = toVisibility(viewModel?.isOfflineDownloadEnabled())
            layout.offlineDownloadsText.setOnClickListener {
                startActivity(Intent(requireContext(), OfflineDownloadActivity::class.java))
            }
        }
    }

    @TargetApi(21)
    fun handleFileChooserResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val chromeClient = webChromeClient ?: return
        if (requestCode == 101 && chromeClient.filePathCallback != null) {
            val results = if (resultCode == Activity.RESULT_OK && data != null) {
                val dataString = data.dataString
                val clipData = data.clipData
                when {
                    clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    dataString != null -> arrayOf(Uri.parse(dataString))
                    else -> null
                }
            } else null
            chromeClient.filePathCallback?.onReceiveValue(results)
            // The WebView takes one reply per chooser, and the field is cleared so the next
            // chooser starts fresh.
            chromeClient.filePathCallback = null
        }
    }

    fun sendDownloadState(id: Int, url: String?, state: Int, progress: Int) {
        // If the view model is null, toString of null sends the text "null" to
        // onFileDownloadProgress.
        val json = viewModel?.getDownloadProgressJson(id, url, state, progress).toString()
        val jsCode = "javascript:onFileDownloadProgress('$json')"
        loadOnWebView(jsCode)
    }

    fun loadOnWebView(url: String?) {
        // Page scripts run on the main thread, so hop onto it before touching the WebView
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.webView?.loadUrl(url)
        }
    }

    override fun onFileChooserResult(fileChooserParams: WebChromeClient.FileChooserParams?) {
        val intent = fileChooserParams?.createIntent()
        // Mode 1 is FileChooserParams.MODE_OPEN_MULTIPLE, so multiple selection is allowed only
        // when the page's input asks for it.
        intent?.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == 1)
        fileChooserLauncher?.launch(Intent.createChooser(intent, getString(R.string.select_file)))
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Both capture resources are granted at once only when both runtime permissions are
        // already held. Otherwise the permissions are requested under code 1021, and
        // onPermissionEvent settles the stored request later.
        if (hasPermission(Manifest.permission.RECORD_AUDIO) &&
            hasPermission(Manifest.permission.CAMERA)
        ) {
            request.grant(
                arrayOf(
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE
                )
            )
        } else {
            val permissionList = ErrorLogger.getPermissionEnumsList(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
            )
            requestPermissionEvent(PermissionEvent.WebViewRequest(
                1021, permissionList)
            )
        }
        pendingPermissionRequest = request
    }

    /**
     * Microphone-only variant: it grants at once or requests under code 1022.
     */
    override fun onAudioPermissionRequest(request: PermissionRequest) {
        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            val permissionList = ErrorLogger.getPermissionEnumsList(
                Manifest.permission.RECORD_AUDIO
            )
            requestPermissionEvent(PermissionEvent.WebViewRequest(
                1022, permissionList
            ))
        }
        pendingPermissionRequest = request
    }

    /**
     * Camera-only variant: it grants at once or requests under code 1023.
     */
    override fun onCameraPermissionRequest(request: PermissionRequest) {
        if (hasPermission(Manifest.permission.CAMERA)) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            val permissionList = ErrorLogger.getPermissionEnumsList(
                Manifest.permission.CAMERA
            )
            requestPermissionEvent(PermissionEvent.WebViewRequest(
                1023, permissionList
            ))
        }
        pendingPermissionRequest = request
    }

    override fun onStoragePermission(requestPermission: Boolean) {
        // Works in two modes. Without requestPermission it only reports the current status through
        // onPermissionUpdate. With requestPermission, a held permission is reported through
        // onRequestPermissionUpdate, and a missing one is requested under code 1024. The payload
        // looks like {"type":"STORAGE","hasPermission":false}.
        val permissionGranted = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val jsonObject = JsonObject().apply {
            addProperty("type", "STORAGE")
            addProperty("hasPermission", permissionGranted)
        }
        if (requestPermission) {
            if (permissionGranted) {
                loadOnWebView("javascript:onRequestPermissionUpdate('$jsonObject')")
            } else {
                val permissions = ErrorLogger.getPermissionEnumsList(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                requestPermissionEvent(PermissionEvent.WebViewRequest(
                    1024, permissions)
                )
            }
        } else {
            loadOnWebView("javascript:onPermissionUpdate('$jsonObject')")
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        val progressBar = binding?.progressBar
        // Shows the progress bar while the page loads and hides it once loading stops.
        if (isLoading) {
            progressBar?.let { makeVisible(it) }
        } else {
            progressBar?.let { makeGone(it) }
        }
    }

    override fun onFullScreenChanged(fullScreen: Boolean) {
        // Without an activity window, nothing changes.
        val winParams = getActivity()?.window?.attributes ?: return
        if (fullScreen) {
            // Entering full screen adds the full-screen and keep-screen-on flags, locks landscape
            // and hides the system bars with sticky immersive mode. The attributes must be
            // assigned back to the window to take effect.
            winParams.flags = winParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            getActivity()?.window?.attributes = winParams
            getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            getActivity()?.window?.decorView?.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } else {
            // Leaving full screen clears only those two bits with AND NOT, keeps every other flag,
            // shows the system bars and returns the orientation to the user's choice.
            winParams.flags = winParams.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
            getActivity()?.window?.attributes = winParams
            getActivity()?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    override fun onPlayVideo(contentBaseModel: ContentBaseModel, isOnline: Boolean) {
        showLoading()
        // The dismiss listener hides the loader once and then removes itself, so it does not fire
        // for a later player.
        offlineVideoManager?.setOnPlayerDismissListener {
            hideLoading()
            offlineVideoManager?.setOnPlayerDismissListener(null)
        }
        val renderersFactory = (getBaseApplication() as ValmeraApplication).getRenderersFactory(true)
        (getBaseApplication() as ValmeraApplication).setSecuredDownloads(contentBaseModel.securedDownloads?.toInt() ?: -1)
        (getBaseApplication() as ValmeraApplication).setPlaybackSource(2)

        val contentId = contentBaseModel.id
        // True only when the offline manager reports this URL as downloaded; a null manager gives
        // false.
        val isVideoApi = offlineVideoManager?.isDownloaded(Uri.parse(contentBaseModel.url)) ?: false
        val currentState = viewModel?.getDownloadState(contentId.toString())

        // The first matching branch wins, and isOnline beats every download state. For example,
        // when isVideoApi is false and the state is 3, no branch but the last matches, so only the
        // loader is hidden. When the view model is null, the state is null and only the online
        // branch can play.
        when {
            isOnline -> {
                hideLoading()
                viewModel?.setCurrentContentId(contentId.toString())
                offlineVideoManager?.playVideo(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    renderersFactory,
                    true,
                    contentBaseModel.host,
                    contentId.toString(),
                    contentBaseModel.courseId,
                    contentBaseModel.type
                )
            }

            !isVideoApi && currentState == -1 -> {
                viewModel?.setCurrentContentId(contentId.toString())
                viewModel?.updateContent(contentBaseModel)
                offlineVideoManager?.playVideo(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    renderersFactory,
                    false,
                    contentBaseModel.host,
                    contentId.toString(),
                    contentBaseModel.courseId,
                    contentBaseModel.type
                )
            }

            // This branch sets the status to 3 and saves the content, but opens no player.
            isVideoApi && currentState == -1 -> {
                contentBaseModel.status = 3
                viewModel?.updateContent(contentBaseModel)
            }

            isVideoApi && currentState == 3 -> {
                viewModel?.setCurrentContentId(contentId.toString())
                viewModel?.updateContent(contentBaseModel)
                offlineVideoManager?.playVideo(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    renderersFactory,
                    false,
                    contentBaseModel.host,
                    contentId.toString(),
                    contentBaseModel.courseId,
                    contentBaseModel.type
                )
            }

            currentState == 0 -> {
                viewModel?.updateContent(contentBaseModel)
                offlineVideoManager?.playVideo(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    renderersFactory,
                    false,
                    contentBaseModel.host,
                    contentId.toString(),
                    contentBaseModel.courseId,
                    contentBaseModel.type
                )
            }

            else -> {
                hideLoading()
            }
        }
    }

    /**
     * Opens the player with the content's sampling settings; the result reaches the page through
     * onPlayerClose.
     */
    override fun onPlayerOpen(contentBaseModel: ContentBaseModel) {
        val intent = OnlineExoPlayerActivity.createSamplingIntent(requireContext(), contentBaseModel, 1,
            isTrue(contentBaseModel.isSamplingEnabled),
            contentBaseModel.getSamplingDuration())
        playerLauncher?.launch(intent)
    }

    override fun onTestStats(contentBaseModel: ContentBaseModel) {
        val intent: Intent = StoreTestStatsActivity.newIntent(requireContext(), contentBaseModel)
        // Started without a result launcher, so the page is not told when the stats screen closes.
        startActivity(intent)
    }

    override fun onDeeplinkOpen(deeplinkModel: DeeplinkModel) {
        val intent = DeepLinkHandler.createIntent(requireContext(), deeplinkModel)
        // A null intent from the handler is skipped here, so nothing launches.
        intent?.let { deeplinkLauncher?.launch(it) }
    }

    override fun onWebDeeplink(deeplinkModel: DeeplinkModel) {
        val intent = DeepLinkHandler.createIntent(requireContext(), deeplinkModel)
        webDeeplinkLauncher?.launch(intent)
    }

    override fun onLiveClass(deeplinkModel: DeeplinkModel) {
        val intent = DeepLinkHandler.createIntent(requireContext(), deeplinkModel)
        liveClassLauncher?.launch(intent)
    }

    override fun onDeeplinkUpdate(deeplinkModel: DeeplinkModel) {
        // Handed straight to DeepLinkHandler, which sends no result back to the page.
        DeepLinkHandler.handle(requireContext(), deeplinkModel)
    }

    override fun onPaymentDeeplink(deeplinkModel: DeeplinkModel) {
        val intent = DeepLinkHandler.createIntent(requireContext(), deeplinkModel)
        // The screen name chooses the launcher, and so chooses whether the page hears
        // onPaymentUpdated or onMobileUpdate.
        if (deeplinkModel.screen == "UTIL_PAYMENTS_V2") {
            paymentsV2Launcher?.launch(intent)
        } else {
            paymentLauncher?.launch(intent)
        }
    }

    override fun onTestOpen(contentBaseModel: ContentBaseModel, isTestNative: Boolean) {
        // Nothing launches until testLauncher is registered. The model's isTestNative field, not
        // the argument, chooses between the native instructions screen and the CMS web screen.
        testLauncher?.let {
            val intent: Intent = if (contentBaseModel.isTestNative == YesNo.YES.value) {
                Intent(context, InstructionsActivity::class.java)
                    .putExtra("PARAM_TEST_ID", contentBaseModel.testId)
                    .putExtra("PARAM_CMS_ACT", contentBaseModel.cmsAccessToken)

            } else {
                // For the TESTBOOK test type, with no attempts remaining and a valid solution URL,
                // the solution page opens instead of the test.
                val url =
                    if (contentBaseModel.typeOfTest == TestType.TESTBOOK.value && contentBaseModel.numberOfAttemptsRemaining == YesNo.NO.value && isValid(contentBaseModel.solutionUrl)) contentBaseModel.solutionUrl else contentBaseModel.testUrl
                Intent(context, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", url)

            }
            it.launch(intent)
        }
    }

    override fun onFetchDefaultState() {
        val jsonObject = JsonObject()
        val temp = viewModel?.getDataManager()?.getSelectedState()
        // A missing selected state is written as JSON null, so the page receives
        // {"stateSelected":null}.
        jsonObject.addProperty("stateSelected", temp)
        val jsCode = "javascript:fetchDefaultState('$jsonObject')"
        loadOnWebView(jsCode)
    }

    override fun onStateSelected(stateSelected: String) {
        viewModel?.getDataManager()?.setSelectedState(stateSelected)
    }

    override fun onShowRetry() {
        val retryLayout = binding?.retryLayout
        retryLayout?.root?.visibility = View.VISIBLE
        // Swaps the WebView for the retry layout; the retry button reloads the page and hides the
        // layout.
        binding?.webView?.visibility = View.GONE
    }

    override fun onPageStarted(url: String) {
        // Keeps pageUrl on the page now loading, so isOwnPage judges the current page rather than
        // the first one.
        pageUrl = url
    }

    /** The org's pages: on the backend's host, or on the host of the page the app opened, which it sends the token to. */
    override fun isOwnPage(): Boolean {
        // A missing address, or one without a host such as about:blank, gives false; otherwise the
        // host must equal the backend's host or the initial url's host.
        val host = pageUrl?.let { Uri.parse(it).host } ?: return false
        return host == Uri.parse(OrgConfig.baseUrl()).host || host == url?.let { Uri.parse(it).host }
    }

    override fun onCourseIdUpdate(courseId: String) {
        viewModel?.setCourseId(courseId)
    }

    override fun onRefreshRequired() {
        viewModel?.setRefreshRequired(true)
    }

    override fun onBackPressedFromWeb() {
        viewModel?.handleBackPressedFromWeb()
    }

    override fun onDownloadAttachment(
        contentBaseModel: ContentBaseModel,
        attachment: Attachment,
        isPdf: Boolean,
    ) {
        val utility = AudioFileHelper
        // An attachment already on disk is reported as FILE_ALREADY_DOWNLOADED with progress -1
        // and opened at once. Otherwise the page hears DOWNLOAD_START at 0 and a download begins.
        if (utility.isAttachmentDownloaded(requireContext(), attachment)) {
            sendDownloadState(
                attachment.id,
                attachment.url,
                DownloadState.FILE_ALREADY_DOWNLOADED.state,
                -1
            )
            FileUtils.openFile(requireContext(), utility.getAttachmentFile(requireContext(), attachment))
        } else {
            sendDownloadState(attachment.id, attachment.url, DownloadState.DOWNLOAD_START.state, 0)
            Toast.makeText(
                requireContext(), getString(R.string.downloading_file) + " " + contentBaseModel.name + "!",
                Toast.LENGTH_SHORT
            ).show()
            utility.downloadAttachment(
                requireContext(),
                attachment,
                contentBaseModel.isAllowOutSideAppPdfDownload,
                object : AttachmentDownloadListener {

                    override fun onProgress(id: Int, url: String, total: Long, downloaded: Long, percent: Int) {
                        // The listener's own id and url are ignored, and progress is reported
                        // under the attachment's id and url.
                        sendDownloadState(attachment.id, attachment.url, DownloadState.DOWNLOAD_IN_PROGRESS.state, percent)
                    }

                    override fun onFailure(id: Int, url: String, error: String?) {
                        sendDownloadState(attachment.id, attachment.url, DownloadState.DOWNLOAD_FAILED.state, -1)
                        // For PDFs, when the view is still alive, a failure falls back to opening
                        // the remote URL in the in-app PDF viewer.
                        if (isPdf && !isViewDestroyed) {
                            Toast.makeText(
                                requireContext(), getString(R.string.download_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                            val pdfIntent = Intent(context, PdfViewerActivity::class.java)
                            pdfIntent.putExtra("PARAM_DOC_URL", attachment.url)
                            requireActivity().startActivity(pdfIntent)
                        }
                    }

                    override fun onCancelled(id: Int, url: String, filePath: String?) {
                        // A cancellation is handled exactly like a failure.
                        onFailure(id, url, filePath)
                    }

                    override fun onComplete(id: Int, url: String, filePath: String?) {
                        sendDownloadState(attachment.id, attachment.url, DownloadState.DOWNLOAD_SUCCESS.state, 100)
                        // An invalid file path reports success to the page but opens nothing.
                        if (isValid(filePath)) {
                            if (isPdf) {
                                // The downloaded file is recorded before the destroyed check, so
                                // the record is saved even when no UI follows.
                                contentBaseModel.status = 3
                                viewModel?.saveDownloadedFile(contentBaseModel, filePath)
                                if (isViewDestroyed) return
                                // The PDF opens in an outside app only when the content allows it;
                                // otherwise it opens in the in-app viewer. Either way, the opening
                                // is then reported to the view model.
                                if (isTrue(contentBaseModel.isAllowOutSideAppPdfDownload))
                                    FileUtils.openFile(requireContext(), File(filePath))
                                else
                                    startActivity(
                                        Intent(
                                            requireActivity(),
                                            PdfViewerActivity::class.java
                                        ).putExtra("PARAM_DOC_FILE", filePath)
                                    )
                                viewModel?.onContentOpened(contentBaseModel.courseId, contentBaseModel.id, contentBaseModel.type)
                            } else {
                                FileUtils.openFile(requireContext(), File(filePath))
                            }
                        }
                    }
                }
            )
        }
    }

    override fun downloadZIP(contentBaseModel: ContentBaseModel) {
        val url = contentBaseModel.url
        // An empty or missing URL returns silently, without telling the page.
        if (url.isNullOrEmpty()) return

        val contentId = contentBaseModel.id
        val contentUrl = contentBaseModel.url

        // A second request while one is running is reported as DOWNLOAD_ALREADY_IN_PROGRESS with
        // progress -1 and does not start more work.
        if (isDownloading) {
            sendDownloadState(contentId, contentUrl, DownloadState.DOWNLOAD_ALREADY_IN_PROGRESS.state, -1)
            return
        }

        sendDownloadState(contentId, contentUrl, DownloadState.DOWNLOAD_START.state, 0)
        isDownloading = true
        val (workManager, workRequest) = FileDownloadWorker.startDownload(requireContext(), contentBaseModel.url, contentBaseModel.name)

        lifecycleScope.launch {
            // The observer is tied to the view's lifecycle, so it is removed along with the view.
            // A RUNNING state reports progress 0 each time, and ENQUEUED or BLOCKED states report
            // nothing.
            workManager.getWorkInfoByIdLiveData(workRequest.id)
                .observe(viewLifecycleOwner) { workInfo ->
                    if (workInfo != null) {
                        when {
                            workInfo.state == WorkInfo.State.RUNNING -> {
                                sendDownloadState(contentId, contentUrl, DownloadState.DOWNLOAD_IN_PROGRESS.state, 0)
                            }
                            // A finished state is SUCCEEDED, FAILED or CANCELLED; only SUCCEEDED
                            // reports success at 100, and the others report failure at -1.
                            workInfo.state.isFinished -> {
                                isDownloading = false
                                if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                                    sendDownloadState(contentId, contentUrl, DownloadState.DOWNLOAD_SUCCESS.state, 100)
                                } else {
                                    sendDownloadState(contentId, contentUrl, DownloadState.DOWNLOAD_FAILED.state, -1)
                                }
                            }
                        }
                    }
                }
        }
    }

    override fun onResult(resultData: Bundle) {
        // The page's bundle is returned under the key data, and the host activity finishes.
        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("data", resultData))
        activity?.finish()
    }

    override fun close() {
        // Finishes with RESULT_OK but no data.
        getActivity()?.setResult(Activity.RESULT_OK)
        getActivity()?.finish()
    }

    override fun onSubscribe() {
        if (isEventSent) return
        isEventSent = true
        (requireContext().applicationContext as ValmeraApplication).getRxBus().send(SubscriptionEvent())
    }

    override fun onOpenExternal(url: String) {
        // International orgs accept intent: URIs; other orgs open the address as a plain VIEW
        // intent.
        val intent: Intent = if (isTrue(viewModel?.getOrganizationDetails()?.isInternational)) {
            // as a browser opens an intent: address: only an app that takes links, and none at all when malformed
            try {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } catch (e: URISyntaxException) {
                return
            } catch (e: NumberFormatException) {
                return
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        // Launches only when some activity resolves the intent, so an unhandled link is dropped
        // instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        }
    }

    override fun onPermissionEvent(permissionUseCase: PermissionEvent) {
        // Request codes match the ones chosen in the permission callbacks above; other event types
        // go only to the base class.
        super.onPermissionEvent(permissionUseCase)
        if (permissionUseCase is PermissionEvent.WebViewRequest) {
            when (permissionUseCase.requestCode) {
                // Grants as much as the user allowed: both permissions grant every requested
                // resource, one permission grants only its capture resource, and none denies the
                // request.
                1021 -> {
                    pendingPermissionRequest?.let {
                        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            it.grant(it.resources)
                        } else if (hasPermission(Manifest.permission.CAMERA)) {
                            it.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        } else if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            it.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        } else {
                            it.deny()
                        }
                    }
                }
                1022 -> {
                    pendingPermissionRequest?.let {
                        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            // Holding the single needed permission grants every resource the page
                            // asked for; otherwise the request is denied.
                            it.grant(it.resources)
                        } else {
                            it.deny()
                        }
                    }
                }
                1023 -> {
                    pendingPermissionRequest?.let {
                        if (hasPermission(Manifest.permission.CAMERA)) {
                            it.grant(it.resources)
                        } else {
                            it.deny()
                        }
                    }
                }
                1024 -> {
                    // Uses the event's isGranted answer instead of checking again, and reports it
                    // through onRequestPermissionUpdate.
                    val hasPermission = permissionUseCase.isGranted
                    val jsonObject = JsonObject().apply {
                        addProperty("type", "STORAGE")
                        addProperty("hasPermission", hasPermission)
                    }
                    loadOnWebView("javascript:onRequestPermissionUpdate('$jsonObject')")
                }
            }
        }
    }

}
