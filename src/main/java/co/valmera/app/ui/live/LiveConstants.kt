package co.valmera.app.ui.live

import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoEncoderConfiguration

/** The Agora room's video settings: the sizes a camera profile picks from, and the beauty filter's look. */
object LiveConstants {

    /** Index into getVideoDimensions of each camera profile the backend names; 360p when it names none. */
    private val PROFILES = mapOf("240p" to 0, "360p" to 2, "480p" to 4, "720p" to 5)

    @JvmStatic
    fun getVideoDimensions(): List<VideoEncoderConfiguration.VideoDimensions> = listOf(
        VideoEncoderConfiguration.VD_320x240,
        VideoEncoderConfiguration.VD_480x360,
        VideoEncoderConfiguration.VD_640x360,
        VideoEncoderConfiguration.VD_640x480,
        VideoEncoderConfiguration.VD_840x480,
        VideoEncoderConfiguration.VD_1280x720
    )

    @JvmStatic
    fun getBeautyOptions(): BeautyOptions = BeautyOptions(BeautyOptions.LIGHTENING_CONTRAST_NORMAL, 0.7f, 0.5f, 0.1f)

    /** The camera profile's size (e.g. "480p"). */
    @JvmStatic
    fun videoConfig(cameraProfile: String?): VideoConfig = VideoConfig(PROFILES[cameraProfile] ?: 2)
}

/** The video size the local camera sends, as an index into LiveConstants.getVideoDimensions. */
class VideoConfig(private val dimensionIndex: Int) {
    fun getDimensionIndex(): Int = dimensionIndex
}
