package co.valmera.app.ui.tutor.grow.videos.utils

/** The file name of a video downloaded again under a new name: "title (n)"; n 0 keeps the title. */
object VideoFileNamer {
    fun buildFileName(title: String, count: Int): String = if (count <= 0) title else "$title ($count)"
}
