package co.valmera.app.ui.common.videostore.webview

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The store page's "mobile" object: each method takes the page's JSON and asks the app to do it
 * (play a video, open a PDF or a test, follow a link, ...). The page calls it off the main thread;
 * the callbacks run on it.
 */
class WebViewJSBridge(private val callbacks: WebViewJSBridgeCallbacks, private val viewModel: StoreWebViewModel?) {

    interface WebViewJSBridgeCallbacks {
        fun onPlayVideo(contentBaseModel: ContentBaseModel, isOnline: Boolean)
        fun onPlayerOpen(contentBaseModel: ContentBaseModel)
        fun onTestStats(contentBaseModel: ContentBaseModel)
        fun onTestOpen(contentBaseModel: ContentBaseModel, isTestNative: Boolean)
        fun onDownloadAttachment(contentBaseModel: ContentBaseModel, attachment: Attachment, isPdf: Boolean)
        fun downloadZIP(contentBaseModel: ContentBaseModel)
        fun onDeeplinkOpen(deeplinkModel: DeeplinkModel)
        fun onWebDeeplink(deeplinkModel: DeeplinkModel)
        fun onLiveClass(deeplinkModel: DeeplinkModel)
        fun onDeeplinkUpdate(deeplinkModel: DeeplinkModel)
        fun onPaymentDeeplink(deeplinkModel: DeeplinkModel)
        fun onFetchDefaultState()
        fun onStateSelected(stateSelected: String)
        fun onCourseIdUpdate(courseId: String)
        fun onRefreshRequired()
        fun onBackPressedFromWeb()
        fun onStoragePermission(requestPermission: Boolean)
        fun onResult(resultData: Bundle)
        fun close()
        fun onSubscribe()
        fun onOpenExternal(url: String)
        fun isOwnPage(): Boolean
    }

    private val gson = Gson()
    private val main = Handler(Looper.getMainLooper())

    private fun content(json: String) = gson.fromJson(json, ContentBaseModel::class.java)

    private fun link(json: String) = gson.fromJson(json, DeeplinkModel::class.java)

    private fun onMain(action: () -> Unit) {
        main.post(action)
    }

    /** A course video: {"content": ..., "isOnline": true} plays it streamed, else from or into the downloads. */
    @JavascriptInterface
    fun playVideo(json: String) {
        val data = JsonParser.parseString(json).asJsonObject
        val content = gson.fromJson(data.get("content"), ContentBaseModel::class.java)
        onMain { callbacks.onPlayVideo(content, data.get("isOnline")?.asBoolean ?: true) }
    }

    /** A course video in the app's online player. */
    @JavascriptInterface
    fun openPlayer(json: String) = content(json).let { onMain { callbacks.onPlayerOpen(it) } }

    @JavascriptInterface
    fun openTestStats(json: String) = content(json).let { onMain { callbacks.onTestStats(it) } }

    @JavascriptInterface
    fun openTest(json: String) = content(json).let { onMain { callbacks.onTestOpen(it, it.isTestNative == 1) } }

    /** A PDF of a content item: {"content": ..., "attachment": {"id", "url", "fileName"}}, opened in the app's viewer. */
    @JavascriptInterface
    fun openPdf(json: String) = attachment(json, true)

    @JavascriptInterface
    fun downloadAttachment(json: String) = attachment(json, false)

    private fun attachment(json: String, isPdf: Boolean) {
        val data = JsonParser.parseString(json).asJsonObject
        val content = gson.fromJson(data.get("content"), ContentBaseModel::class.java)
        val attachment = gson.fromJson(data.get("attachment"), Attachment::class.java)
        viewModel?.setCourseId(content.courseId?.toString())
        onMain { callbacks.onDownloadAttachment(content, attachment, isPdf) }
    }

    @JavascriptInterface
    fun downloadZip(json: String) = content(json).let { onMain { callbacks.downloadZIP(it) } }

    @JavascriptInterface
    fun openDeeplink(json: String) = link(json).let { onMain { callbacks.onDeeplinkOpen(it) } }

    @JavascriptInterface
    fun openWebDeeplink(json: String) = link(json).let { onMain { callbacks.onWebDeeplink(it) } }

    @JavascriptInterface
    fun openLiveClass(json: String) = link(json).let { onMain { callbacks.onLiveClass(it) } }

    @JavascriptInterface
    fun updateDeeplink(json: String) = link(json).let { onMain { callbacks.onDeeplinkUpdate(it) } }

    @JavascriptInterface
    fun openPayment(json: String) = link(json).let { onMain { callbacks.onPaymentDeeplink(it) } }

    @JavascriptInterface
    fun fetchDefaultState() = onMain { callbacks.onFetchDefaultState() }

    @JavascriptInterface
    fun selectState(state: String) = onMain { callbacks.onStateSelected(state) }

    @JavascriptInterface
    fun updateCourseId(courseId: String) = onMain { callbacks.onCourseIdUpdate(courseId) }

    @JavascriptInterface
    fun refreshRequired() = onMain { callbacks.onRefreshRequired() }

    @JavascriptInterface
    fun onBackPressed() = onMain { callbacks.onBackPressedFromWeb() }

    @JavascriptInterface
    fun storagePermission(request: Boolean) = onMain { callbacks.onStoragePermission(request) }

    /** Ends the page with a result: its JSON's string fields, as the "data" bundle. */
    @JavascriptInterface
    fun result(json: String) {
        val bundle = Bundle()
        JsonParser.parseString(json).asJsonObject.entrySet().forEach { (key, value) ->
            if (value.isJsonPrimitive) bundle.putString(key, value.asString)
        }
        onMain { callbacks.onResult(bundle) }
    }

    @JavascriptInterface
    fun close() = onMain { callbacks.close() }

    @JavascriptInterface
    fun subscribe() = onMain { callbacks.onSubscribe() }

    @JavascriptInterface
    fun openExternal(url: String) = onMain { callbacks.onOpenExternal(url) }

    /** The session's token, for the page's own calls: only an org's page is given it, not a site a link leads to. */
    @JavascriptInterface
    fun getAccessToken(): String? = viewModel?.getAccessToken()?.takeIf { callbacks.isOwnPage() }

    @JavascriptInterface
    fun getOfflineDownloads(): String = JsonObject().apply { add("items", viewModel?.getOfflineDownloadList()?.value) }.toString()
}
