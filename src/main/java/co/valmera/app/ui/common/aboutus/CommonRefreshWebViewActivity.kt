/*
 * Shows a web page in a WebView and connects that page to native screens. The url comes from the
 * PARAM_URL extra, or from a Base64 path segment of a VIEW link. The page calls native code
 * through a JavaScript object named "mobile". Its methods act only while pageUrl passes isOwnPage,
 * and they open deep links, return results to the caller or close the screen. Native results flow
 * back through the page's onMobileUpdate function, fed by app bus events and by the contact picker
 * result. pendingPermissionRequest holds a page's camera or microphone request while the runtime
 * permission is asked, and onPermissionResult settles it.
 */
package co.valmera.app.ui.common.aboutus

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import co.valmera.app.events.bus.ChatBroadcastSentEvent
import co.valmera.app.events.bus.CouponCreatedEvent
import co.valmera.app.events.bus.CreatePosterEvent
import co.valmera.app.events.bus.NotificationSentEvent
import co.valmera.app.ui.base.CouponHelpView
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.web.CustomWebChromeClient
import co.valmera.app.ui.common.web.Presenter
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.ui.live.network.NetworkUtils
import co.valmera.app.utils.PermissionEvent
import co.valmera.app.utils.ShareUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Acts as the presenter's CouponHelpView; the presenter supplies the user hash, the current user
 * and the permission lists used by the callbacks below.
 */
class CommonRefreshWebViewActivity : BaseActivity(), CouponHelpView {

    companion object {
        private val TAG = CommonRefreshWebViewActivity::class.java.simpleName
    }

    /**
     * Filled by injectDependencies, which onCreate calls before any other use of the presenter,
     * and then attached to this activity as its view.
     */
    @Inject
    lateinit var presenter : Presenter<CouponHelpView>

    var progressBar: ProgressBar? = null
    var webView: VideoEnabledWebView? = null
    lateinit var webChromeClient: CustomWebChromeClient
    lateinit var disposable: CompositeDisposable

    /**
     * Set to 1 by onPause and never set back, so every resume after the first pause reloads the
     * page.
     */
    private var wasPaused = 0

    /**
     * The layout's normal content and the container used for full-screen video; both are handed to
     * CustomWebChromeClient, which works with the pair.
     */
    lateinit var non_video_view: View
    lateinit var video_view: ViewGroup

    /**
     * The page's capture request waiting on a runtime permission prompt, answered in
     * onPermissionResult. Only one is held, so a newer request replaces an older one.
     */
    private var pendingPermissionRequest: PermissionRequest? = null

    // the page shown, which the bridge answers only when it is one of the org's
    @Volatile
    private var pageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDependencies()
        // The extra defaults to YES when absent; when ViewUtils.isSecureEnabled accepts the value,
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays. It is
        // set before setContentView.
        val hasSecureEnabled = intent.getIntExtra("PARAM_ENABLE_SECURE", AppConstants.YesNo.YES.value)
        if(ViewUtils.isSecureEnabled(hasSecureEnabled))
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_common_web_view)

        non_video_view = findViewById(R.id.non_video_view)
        video_view = findViewById(R.id.video_view)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progress_bar)

        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                // the third path segment carries the page url, Base64 encoded; a link opens only
                // the org's pages, on the backend's host, as the page is given the user's hash
                intent.removeExtra("PARAM_URL")
                // For a link path such as /a/b/<encoded>, pathSegments is [a, b, <encoded>], so
                // index 2 is the third segment. With fewer segments, PARAM_URL stays removed.
                val urlParams = intent.data?.pathSegments
                if (urlParams != null && urlParams.size > 2) {
                    val data = Base64.decode(urlParams[2], Base64.DEFAULT)
                    val text = String(data, Charsets.UTF_8)
                    // When the host differs or decoding throws, PARAM_URL is left unset, and
                    // replaceHashPlaceholder later turns the null url into an empty string for
                    // loadUrl.
                    if (Uri.parse(text).host == Uri.parse(OrgConfig.baseUrl()).host) intent.putExtra("PARAM_URL", text)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // A launch that is not a link must carry PARAM_URL; without it the screen finishes at
            // once with an error toast, and return skips all the setup below.
            if (intent.getStringExtra("PARAM_URL") == null) {
                finish()
                showToast(getString(R.string.error_displaying_details))
                return
            }
        }


        setupToolbar()

        // The chrome client receives both containers, the progress bar and the WebView; the
        // callbacks set in this block are its only way back into the activity.
        webChromeClient = CustomWebChromeClient(non_video_view, video_view, progressBar, webView).apply {

            // Entering full screen adds the fullscreen and keep-screen-on flags and forces
            // landscape. Leaving clears only those two flags, shows the system bars again and
            // returns orientation to the user's choice.
            setFullscreenListener { fullscreen ->
                if (fullscreen) {
                    val attrs = window.attributes
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN or
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    window.attributes = attrs
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE


                    // From API 19, immersive sticky mode hides the bars so they come back only
                    // briefly after a swipe; older versions can only dim them with low profile.
                    if (Build.VERSION.SDK_INT >= 19) {
                        window.decorView.systemUiVisibility =
                            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    } else {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    }
                } else {
                    var attrs = window.attributes
                    // Each flag is cleared by masking with its inverse, so any other window flags
                    // stay as they were.
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                    window.attributes = attrs
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                }
            }

            setFileChooserCallback(object : CustomWebChromeClient.FileChooserCallback {
                // Builds the chooser from the page's own accept parameters and adds multi-select
                // when the page asked for MODE_OPEN_MULTIPLE. Request code 101 lets
                // onActivityResult route the picked files back to the page.
                override fun onShowFileChooser(fileChooserParams: WebChromeClient.FileChooserParams) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val intent = fileChooserParams.createIntent()
                        val allowMultiple =
                            fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                        intent.apply { putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple) }
                        startActivityForResult(
                            Intent.createChooser(intent, getString(R.string.select_file)),
                            101
                        )
                    }
                }
            })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setPermissionCallback(object : CustomWebChromeClient.PermissionCallback {
                    // When RECORD_AUDIO is already held, the request is granted at once; otherwise
                    // a permission event with code 1022 asks for the missing permissions. The
                    // request is stored in both cases, so onPermissionResult can answer it later.
                    override fun onAudioCaptureRequest(request: PermissionRequest) {
                        if (hasPermission(Manifest.permission.RECORD_AUDIO))
                            request.grant(request.resources)
                        else
                            sendPermissionEvent(
                                PermissionEvent.PermissionRequestUseCase(
                                    1022,
                                    presenter.getMissingPermissions(Manifest.permission.RECORD_AUDIO)
                                )
                            )
                        pendingPermissionRequest = request
                    }

                    override fun onVideoCaptureRequest(request: PermissionRequest) {
                        if (hasPermission(Manifest.permission.CAMERA))
                            request.grant(request.resources)
                        else
                            sendPermissionEvent(
                                PermissionEvent.PermissionRequestUseCase(
                                    1023,
                                    presenter.getMissingPermissions(Manifest.permission.CAMERA)
                                )
                            )
                        pendingPermissionRequest = request
                    }

                    override fun onAudioVideoCaptureRequest(request: PermissionRequest) {
                        // An immediate grant needs both permissions. If either is missing, both
                        // are passed to getMissingPermissions under code 1021, and
                        // onPermissionResult may later grant only the part that was allowed.
                        if (hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.CAMERA))
                            request.grant(request.resources)
                        else {
                            sendPermissionEvent(
                                PermissionEvent.PermissionRequestUseCase(
                                    1021,
                                    presenter.getMissingPermissions(
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.CAMERA,
                                    )
                                )
                            )
                        }
                        pendingPermissionRequest = request
                    }
                })
            }
        }
        webView?.webChromeClient = webChromeClient

        val webSettings = webView?.settings
        webSettings?.useWideViewPort = true
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        webSettings?.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With MIXED_CONTENT_NEVER_ALLOW, an https page cannot load http subresources.
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webSettings?.pluginState = WebSettings.PluginState.ON

        // The custom client keeps network links inside this WebView and writes each started url
        // into pageUrl for the bridge's host check.
        webView?.webViewClient = CustomWebViewClient()

        // the {hash} placeholder in the url is replaced with the presenter's hash
        val tempUrl = intent.getStringExtra("PARAM_URL")
        // pageUrl starts as the raw url, before hash substitution; onPageStarted then replaces it
        // with each url that actually loads.
        pageUrl = tempUrl
        webView?.loadUrl(replaceHashPlaceholder(tempUrl))

        webView?.isLongClickable = false
        // Page JavaScript reaches JsBridge as window.mobile.
        webView?.addJavascriptInterface(JsBridge(), "mobile")

        // Must be created before subscribeToEvents adds to it. onDestroy checks isInitialized
        // because an early finish in onCreate returns before this line.
        disposable = CompositeDisposable()
        subscribeToEvents()
    }

    private fun replaceHashPlaceholder(url: String?): String {
        var newUrl = url
        if (newUrl == null) {
            return ""
        } else {
            if (newUrl.contains("{hash}") && presenter.getHash() != null) {
                newUrl = newUrl.replace("{hash}", presenter.getHash()!!)
            }

            return newUrl
        }
    }

    /** The org's pages: on the backend's host, or on the host of the page the screen was opened with. */
    private fun isOwnPage(url: String?): Boolean {
        val host = url?.let { Uri.parse(it).host } ?: return false
        return host == Uri.parse(OrgConfig.baseUrl()).host || host == intent.getStringExtra("PARAM_URL")?.let { Uri.parse(it).host }
    }

    override fun navigateToLogin() = openActivityOnTokenExpire()

    private fun injectDependencies() {
        // Must run before anything touches presenter, since it is lateinit until injection.
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun sendMobileUpdate(s: String) {
        // Calls the page's onMobileUpdate with the string inside single quotes; the callers here
        // pass only fixed words such as "COUPON_CREATED".
        webView?.loadUrl("javascript:onMobileUpdate('$s')")
    }

    private fun subscribeToEvents() {
        // Listens to the app-wide bus while the activity lives. Results arrive on the main thread
        // because WebView calls must run there. Other event types are ignored, and an error is
        // only logged, which also ends this subscription under RxJava rules.
        disposable.add(
            (applicationContext as ValmeraApplication).eventBus.toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ clickEvent ->
                    if (clickEvent is NotificationSentEvent)
                        sendMobileUpdate("NOTIFICATION_SENT")
                    if (clickEvent is CreatePosterEvent) {
                        sendMobileUpdate("CREATE_POSTER")
                    }
                    if (clickEvent is ChatBroadcastSentEvent) {
                        sendMobileUpdate("CHAT_BROADCAST_SENT")
                    }
                    if (clickEvent is CouponCreatedEvent)
                        sendMobileUpdate("COUPON_CREATED")
                }, { throwable ->
                    throwable?.message?.let { Log.d(TAG, it) }
                })
        )
    }

    private fun setupToolbar() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes with
        // RESULT_OK.
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.app_name)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * WebView calls these methods on a background thread, which is why UI work is posted through
     * runOnUiThread and pageUrl is volatile. Each method first returns silently unless the current
     * page passes isOwnPage.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun onDeeplinkExecuted(deeplinkModel: String) {
            if (!isOwnPage(pageUrl)) return
            try {
                val modelBuilder = DeeplinkModel()
                // Accepts "SCREEN", "SCREEN,one" or "SCREEN,one,two"; four or more parts make the
                // call do nothing. Only the two-part form URI-decodes its parameter, so "X,a%20b"
                // gives paramOne "a b", while three-part values are kept as sent.
                val params =
                    deeplinkModel.split(",".toRegex(), 0).toTypedArray()
                when (params.size) {
                    3 -> {
                        modelBuilder.screen = params[0]
                        modelBuilder.paramOne = params[1]
                        modelBuilder.paramTwo = params[2]
                    }

                    2 -> {
                        modelBuilder.screen = params[0]
                        modelBuilder.paramOne = Uri.decode(params[1])
                    }

                    1 -> {
                        modelBuilder.screen = params[0]
                    }

                    else -> return
                }

                // Three kinds of screen are handled here. Any other screen falls through to
                // openDeeplink with the fixed user type 3, not with the current user's type.
                when (modelBuilder.screen) {
                    "UTIL_CONTACTS" -> {
                        runOnUiThread {
                            // The contact picker starts with code 671, and onActivityResult sends
                            // the chosen contact back to the page.
                            DeepLinkHandler.getDeeplinkIntent(
                                this@CommonRefreshWebViewActivity,
                                modelBuilder
                            )?.let { startActivityForResult(it, 671) }
                        }
                        return
                    }

                    "UTIL_IMAGE_PICK" -> {
                        // Ends this screen and returns paramOne and paramTwo to the caller inside
                        // a "data" bundle, so a two-part call leaves imgUrl null.
                        val bundle = Bundle()
                        bundle.putString("imgTitle", modelBuilder.paramOne)
                        bundle.putString("imgUrl", modelBuilder.paramTwo)
                        val resultIntent = Intent()
                        resultIntent.putExtra("data", bundle)
                        setResult(RESULT_OK, resultIntent)
                        finish()
                        return
                    }

                    "UTIL_SHARE_IMAGE_BASE64",
                    "UTIL_DOWNLOAD_IMAGE",
                    "UTIL_BASE64_TO_IMAGE",
                    "UTIL_SHARE_IMAGE" -> {
                        runOnUiThread {
                            // Below Android Q, WRITE_EXTERNAL_STORAGE must be held first. When it
                            // is missing, only the permission request is made and the deep link is
                            // not opened, so the page has to call again. From Q on, the check is
                            // skipped.
                            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                val missingPermissions = presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                requestPermissionsWithCode(2585, *missingPermissions)
                            }
                            else {
                                DeepLinkHandler.openDeeplink(
                                    this@CommonRefreshWebViewActivity,
                                    modelBuilder,
                                    presenter.getCurrentUser().type
                                )
                            }
                        }
                        return
                    }
                }
                DeepLinkHandler.openDeeplink(this@CommonRefreshWebViewActivity, modelBuilder, 3)
            } catch (e: Exception) {
                Log.e(TAG, "onDeeplinkExecuted: " + e.message)
            }
        }

        @JavascriptInterface
        fun onDeeplinkExecutedV2(deepLinkModel: String) {
            if (!isOwnPage(pageUrl)) return
            try {
                // Gson maps the JSON fields onto DeeplinkModel, and malformed JSON throws and is
                // only logged. Unlike the comma form, this always passes the current user's type.
                val modelBuilder = Gson().fromJson(deepLinkModel, DeeplinkModel::class.java)
                DeepLinkHandler.openDeeplink(
                    this@CommonRefreshWebViewActivity,
                    modelBuilder,
                    presenter.getCurrentUser().type
                )
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "onDeeplinkExecutedV2: " + e.message)
            }
        }

        @JavascriptInterface
        fun setTestState(testState: String) {
            if (!isOwnPage(pageUrl)) return
            Log.d("TAG21", "setTestState: $testState")
            // On QUIT, when this is the last activity in its task, the login landing screen starts
            // first so the task is not left empty. Both installment values return RESULT_OK, so
            // the caller tells success from failure only by the WEB_VIEW_CALLBACK extra. Any other
            // value is ignored.
            when (testState) {
                AppConstants.TestState.QUIT.value -> {
                    if (this@CommonRefreshWebViewActivity.isTaskRoot) {
                        startActivity(
                            Intent(
                                this@CommonRefreshWebViewActivity,
                                LoginLandingActivity::class.java
                            )
                        )
                    }
                    finishWithResult()
                }

                "INSTALLMENT_PAYMENT_SUCCESS" -> {
                    setResult(RESULT_OK, Intent().putExtra("WEB_VIEW_CALLBACK", "INSTALLMENT_PAYMENT_SUCCESS"))
                    finish()
                }

                "INSTALLMENT_PAYMENT_FAILURE" -> {
                    setResult(RESULT_OK, Intent().putExtra("WEB_VIEW_CALLBACK", "INSTALLMENT_PAYMENT_FAILURE"))
                    finish()
                }
            }
        }

    }

    inner class CustomWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The progress bar shown in onPageStarted is hidden here once loading ends.
            progressBar?.visibility = View.GONE

            webView?.let { webView ->
                ViewUtils.refresh(webView)
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Updated at every navigation start, including redirects and in-page links, so the
            // bridge's host check follows whatever page is current.
            pageUrl = url
            progressBar?.visibility = View.VISIBLE
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            // Errors are acted on only when the device is offline: the WebView is hidden and a
            // toast is shown. With a network present, the default handling alone applies.
            if (!NetworkUtils.isNetworkAvailable(view.context)) {
                view.visibility = View.INVISIBLE
                Toast.makeText(
                    view.context, getString(R.string.no_internet_connection),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * http and https urls load in this WebView. Other schemes go to an app that handles
         * ACTION_VIEW and are dropped when none exists. Returning true means the WebView never
         * navigates on its own.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (URLUtil.isNetworkUrl(url)) {
                view.loadUrl(url)
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
            return true
        }
    }

    @TargetApi(21)
    fun handleFileChooserResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Multi-select results arrive as ClipData and single picks as the data string, and
        // ClipData wins when both exist. A cancel delivers null. The callback is then cleared,
        // because WebView needs an answer before it will open another chooser.
        if (requestCode == 101 && webChromeClient.filePathCallback != null) {
            var filesArray: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && data != null) {
                val stringDataUri: String? = data.dataString
                val clipDataUrls: ClipData? = data.clipData
                if (clipDataUrls != null) {
                    filesArray = Array(clipDataUrls.itemCount) { i -> clipDataUrls.getItemAt(i).uri }
                } else if (stringDataUri != null) {
                    filesArray = arrayOf(Uri.parse(stringDataUri))
                }
            }
            webChromeClient.filePathCallback?.onReceiveValue(filesArray)
            webChromeClient.filePathCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Two callback styles exist: filePathCallback takes an array of Uris, and the older
        // uploadMessage takes a single Uri. Whichever one the chrome client set is answered.
        if (requestCode == 101) {
            val uri = if (data != null && resultCode == Activity.RESULT_OK)
                data.data
            else
                null

            if (webChromeClient.filePathCallback != null) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (webChromeClient.uploadMessage != null) {
                webChromeClient.uploadMessage?.onReceiveValue(uri)
                webChromeClient.uploadMessage = null
            }
        }
        if (requestCode == 671 && data != null && resultCode == Activity.RESULT_OK) {
            try {
                val contactList =
                    data.getParcelableArrayListExtra<ContactModel>("param_selected_contacts")
                // Only the first selected contact is used; a missing or empty list throws and is
                // caught below.
                val contact = contactList!![0]
                val gson = JsonObject()
                gson.addProperty("name", contact.name)
                // Clean the mobile
                contact.mobile = contact.mobile.replace(" ".toRegex(), "").replace("-".toRegex(), "").replace("\\(".toRegex(), "")
                    .replace("\\)".toRegex(), "").trim { it <= ' ' }

                if (contact.mobile.length > 10) {
                    gson.addProperty(
                        "mobileNumber",
                        contact.mobile.substring(contact.mobile.length - 10)
                    )
                } else if (contact.mobile.length == 10) {
                    gson.addProperty("mobileNumber", contact.mobile)
                }

                // escaped so the JSON stays inside the single-quoted JavaScript string
                val json = gson.toString().replace("\\", "\\\\").replace("'", "\\'")
                // Same page function as the bus updates, but here it receives the contact as JSON.
                webView?.loadUrl("javascript:onMobileUpdate('$json')")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Blanks and pauses the page before destroy, then nulls the field so later webView?. calls,
     * such as from onBackPressed, do nothing.
     */
    fun clearWebView() {
        webView?.clearHistory()
        webView?.clearCache(true)
        webView?.loadUrl("about:blank")
        webView?.onPause()
        webView?.removeAllViews()
        webView?.destroyDrawingCache()
        webView?.destroy()
        webView = null
    }

    private fun finishWithResult() {
        // The result always carries RESULT_OK with no data, whether the screen was closed by the
        // bridge, the back key or the up arrow.
        setResult(RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        // Back first leaves full-screen video when the chrome client handles it, then steps back
        // through page history, and closes only on the first page.
        if (webChromeClient.handleBackPressed())
            return

        webView?.let { webView ->
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finishWithResult()
            }
        } ?: finishWithResult()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen, and super still runs for any other item.
        if (item.itemId == android.R.id.home) {
            finishWithResult()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        wasPaused = 1
    }

    override fun onResume() {
        super.onResume()
        if (wasPaused == 1) {
            // Reloads so the page shows current data after the user comes back from another
            // screen.
            webView?.reload()
        }
    }

    override fun onDestroy() {
        // The isInitialized check covers an early finish in onCreate, which returns before
        // disposable is assigned.
        if (::disposable.isInitialized && !disposable.isDisposed)
            disposable.dispose()
        clearWebView()
        super.onDestroy()
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        val sdkInt = Build.VERSION.SDK_INT
        // the override configuration is skipped on API 21 and 22
        if (sdkInt != 21 && sdkInt != 22) {
            super.applyOverrideConfiguration(overrideConfiguration)
        }
    }

    override fun onPermissionResult(permissionUseCase: PermissionEvent) {
        super.onPermissionResult(permissionUseCase)
        // Only request use cases are handled. The permission is checked again here rather than
        // read from the event.
        if (permissionUseCase !is PermissionEvent.PermissionRequestUseCase)
            return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return
        when (permissionUseCase.requestCode) {
            1023 -> if (hasPermission(Manifest.permission.CAMERA))
                pendingPermissionRequest?.grant(pendingPermissionRequest?.resources)
            else
                pendingPermissionRequest?.deny()

            1022 -> if (hasPermission(Manifest.permission.RECORD_AUDIO))
                pendingPermissionRequest?.grant(pendingPermissionRequest?.resources)
            else
                pendingPermissionRequest?.deny()

            1021 -> {
                // Grants what is actually held. With both permissions, the page gets everything it
                // asked for; with only one, it gets just that resource; with neither, the request
                // is denied. Example: camera allowed and microphone refused gives
                // grant([RESOURCE_VIDEO_CAPTURE]).
                val permissions = when {
                    hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO) ->
                        pendingPermissionRequest?.resources
                    hasPermission(Manifest.permission.CAMERA) -> arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    hasPermission(Manifest.permission.RECORD_AUDIO) -> arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    else -> null
                }
                // pendingPermissionRequest is not cleared after this, so it stays set until the
                // next capture request replaces it.
                permissions?.let { pendingPermissionRequest?.grant(permissions) } ?: pendingPermissionRequest?.deny()
            }
        }
    }

    override fun onDownloadComplete(id: Long?, status: Int, fileSource: String?, uri: Uri?) {
        super.onDownloadComplete(id, status, fileSource, uri)
        // Only the success and failure statuses are acted on. A successful download opens the file
        // only when both its source and id are known.
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                showToast(getString(R.string.downloaded_successfully))

                if (fileSource != null && id != null) {
                    ShareUtils.openDownloadedFile(fileSource, this@CommonRefreshWebViewActivity, id)
                }
            }
            DownloadManager.STATUS_FAILED -> {
                showToast(getString(R.string.error_download_failed))
            }
        }
    }
}
