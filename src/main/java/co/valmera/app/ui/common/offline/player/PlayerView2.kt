package co.valmera.app.ui.common.offline.player

import co.valmera.app.data.model.jwplayer.DrmUrls
import com.google.gson.JsonObject

/** The online player as its presenter drives it. */
interface PlayerView2 {
    /** The playable URL of a backend-hosted video; null when it could not be fetched. */
    fun onVideoUrlRetry(url: String?)

    /** A protected video's manifest and license server. */
    fun onDrmUrlsFetched(drmUrls: DrmUrls?)

    /** The backend's answer to a logged player error (it names the client's "ip"), and the error's details. */
    fun sendErrorAnalytics(jsonObject: JsonObject?, props: HashMap<String, Any>)
}
