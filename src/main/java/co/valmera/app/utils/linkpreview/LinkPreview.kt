package co.valmera.app.utils.linkpreview

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request

/** What a web page says of itself: its title, description and images. */
class LinkPreviewData(val url: String, val title: String?, val description: String?, val images: List<String>)

/** Hears a preview's result, on the main thread. */
interface LinkPreviewCallback {
    fun onPreviewLoaded(parsedData: LinkPreviewData, isDefault: Boolean)
    fun onPreviewFailed()
}

/** Reads a page's title, description and image (its og: tags, else its title). */
class LinkPreviewFetcher {

    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    fun fetchPreview(callback: LinkPreviewCallback, url: String) {
        Thread {
            val target = if (url.startsWith("http")) url else "https://$url"
            val data = try {
                client.newCall(Request.Builder().url(target).build()).execute().use { response ->
                    val html = response.body()?.string().orEmpty()
                    fun meta(name: String) = Regex("<meta[^>]+property=\"og:$name\"[^>]+content=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                        .find(html)?.groupValues?.get(1)
                    val title = meta("title") ?: Regex("<title>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
                    LinkPreviewData(url, title?.trim(), meta("description"), listOfNotNull(meta("image")))
                }
            } catch (e: Exception) {
                null
            }
            main.post { if (data != null) callback.onPreviewLoaded(data, false) else callback.onPreviewFailed() }
        }.start()
    }
}
