package co.valmera.app.ui.tutor.grow.videos.utils

/** The player's name for a video file downloaded again under a new name; the same rule as VideoFileNamer. */
object FileNameHelper {
    fun getFileName(title: String, count: Int): String = VideoFileNamer.buildFileName(title, count)
}
