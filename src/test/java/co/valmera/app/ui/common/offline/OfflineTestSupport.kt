package co.valmera.app.ui.common.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.offline.OfflineContentStore
import co.valmera.app.data.offline.model.ContentItem
import co.valmera.app.ui.common.offline.player.PlayerApi
import co.valmera.app.utils.AppConstants
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.WritableDownloadIndex
import com.google.android.exoplayer2.util.MimeTypes
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Signs a student in, keeps downloads on the device as the app would have saved them, reads progress from the backend. */
class OfflineTestSupport(val support: AppTestSupport) {

    val app = RuntimeEnvironment.getApplication() as ValmeraApplication
    val dataManager = support.dataManager()
    val store = OfflineContentStore(app)

    fun signIn(mobile: String = STUDENT) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** The device's network reaches the internet (the player's downloads wait until it does). */
    fun goOnline() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** A PDF saved on the device, kept among the offline downloads. */
    fun addDocument(id: String, title: String): ContentItem {
        val file = File(app.filesDir, "documents/$id.pdf").apply {
            parentFile!!.mkdirs()
            writeText("%PDF-1.4\n%%EOF\n")
        }
        return ContentItem().apply {
            this.id = id
            this.title = title
            type = AppConstants.ContentType.DOCUMENT.value.toString()
            filePath = file.path
            extension = "pdf"
            url = "http://127.0.0.1/documents/$id.pdf"
        }.also { store.save(it) }
    }

    /** A video whose download completed: its HLS playlist of the stand-in's clip on the device, known to the player's downloads. */
    fun addVideo(id: String, title: String, contentId: Int): ContentItem {
        val folder = File(app.filesDir, "media/$id").apply { mkdirs() }
        File(folder, "0.ts").writeBytes(support.server.javaClass.getResourceAsStream("/backend-seed-video.ts")!!.readBytes())
        val file = File(folder, "index.m3u8").apply { writeText("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n0.ts\n#EXT-X-ENDLIST\n") }
        val uri = Uri.fromFile(file)
        val request = DownloadRequest.Builder(uri.toString(), uri).setMimeType(MimeTypes.APPLICATION_M3U8).build()
        val now = System.currentTimeMillis()
        (app.downloadManager.downloadIndex as WritableDownloadIndex)
            .putDownload(Download(request, Download.STATE_COMPLETED, now, now, file.length(), Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE))
        return ContentItem().apply {
            this.id = id
            this.title = title
            this.contentId = contentId
            type = AppConstants.ContentType.VIDEO.value.toString()
            url = uri.toString()
            filePath = file.path
            extension = "mp4"
            watchTrackingStatus = AppConstants.YesNo.YES.value
            durationLimit = 600_000
        }.also { store.save(it) }
    }

    /** The signed-in user's progress in a video, as the backend holds it. */
    fun progress(contentId: Int): JsonObject =
        dataManager.api(PlayerApi::class.java).progress(dataManager.bearer(), contentId.toString())
            .subscribeOn(Schedulers.io()).blockingGet().getAsJsonObject("data")

    /** Lays the list out on a tall screen, so its rows exist as views. */
    fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
    }

    companion object {
        const val STUDENT = "9876543211"
    }
}
