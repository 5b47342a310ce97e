package co.valmera.app.ui.tutor.grow

/**
 * How many times a video title had to take a new file name, because a file of that name could not
 * be written: 0 means the plain title. Kept for the app's run, shared by the grow screens.
 */
object GrowDownloads {
    private val counts = HashMap<String, Int>()

    @Synchronized fun count(title: String): Int = counts[title] ?: 0

    @Synchronized fun next(title: String) {
        counts[title] = count(title) + 1
    }
}
