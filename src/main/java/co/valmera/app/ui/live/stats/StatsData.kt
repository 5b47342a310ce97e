package co.valmera.app.ui.live.stats

/** Call figures of one user, shown over its video while stats are on. */
abstract class StatsData(val uid: Int) {
    private var sendQuality: String? = null
    private var recvQuality: String? = null

    fun setSendQuality(value: String?) { sendQuality = value }
    fun getSendQuality(): String? = sendQuality
    fun setRecvQuality(value: String?) { recvQuality = value }
    fun getRecvQuality(): String? = recvQuality
}

/** The local user's figures: size, frame rate, delays, bit rates, CPU and loss. */
class LocalStatsData(uid: Int) : StatsData(uid) {
    val figures = linkedMapOf<String, Number>()

    fun setWidth(value: Int) { figures["width"] = value }
    fun setHeight(value: Int) { figures["height"] = value }
    fun setFramerate(value: Int) { figures["fps"] = value }
    fun setLastMileDelay(value: Int) { figures["lastMileDelay"] = value }
    fun setVideoSendBitrate(value: Int) { figures["videoSend"] = value }
    fun setVideoRecvBitrate(value: Int) { figures["videoRecv"] = value }
    fun setAudioSendBitrate(value: Int) { figures["audioSend"] = value }
    fun setAudioRecvBitrate(value: Int) { figures["audioRecv"] = value }
    fun setCpuApp(value: Double) { figures["cpuApp"] = value }
    fun setCpuTotal(value: Double) { figures["cpuTotal"] = value }
    fun setSendLoss(value: Int) { figures["sendLoss"] = value }
    fun setRecvLoss(value: Int) { figures["recvLoss"] = value }
}

/** A remote user's figures: delays, audio loss and quality. */
class RemoteStatsData(uid: Int) : StatsData(uid) {
    val figures = linkedMapOf<String, Any?>()

    fun setNetworkDelay(value: Int) { figures["delay"] = value }
    fun setJitterBufferDelay(value: Int) { figures["jitter"] = value }
    fun setAudioLoss(value: Int) { figures["audioLoss"] = value }
    fun setQuality(value: String?) { figures["quality"] = value }
}

/** Keeps each user's figures (key 0: the local user) while stats are enabled; off by default. */
class StatsManager {
    private val data = HashMap<Int, StatsData>()
    private var enabled = false

    fun isEnabled(): Boolean = enabled

    fun enableStats(value: Boolean) {
        enabled = value
        if (!value) clearAllData()
    }

    fun addUserStats(uid: Int, local: Boolean) {
        if (!enabled || data.containsKey(uid)) return
        data[uid] = if (local) LocalStatsData(uid) else RemoteStatsData(uid)
    }

    fun removeUserStats(uid: Int) {
        data.remove(uid)
    }

    fun getStatsData(uid: Int): StatsData? = data[uid]

    /** The SDK's quality values (0 unknown to 6 down) as words. */
    fun getQualityName(quality: Int): String = when (quality) {
        1 -> "Excellent"
        2 -> "Good"
        3 -> "Poor"
        4 -> "Bad"
        5 -> "Very bad"
        6 -> "Down"
        else -> "Unknown"
    }

    fun clearAllData() = data.clear()
}
