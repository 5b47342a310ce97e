package co.valmera.app.ui.live.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import co.valmera.app.ui.live.stats.StatsManager

/**
 * The room's video grid: one view per user's video, in the order they were added, each tagged with
 * the user's uid (0: the local camera). In the tutor layout the first video fills the grid.
 */
open class VideoGridContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val videos = LinkedHashMap<Int, View>()
    private var statsManager: StatsManager? = null
    private var tutorLayout = false

    fun setIsTutorLayout(isTutor: Boolean) {
        tutorLayout = isTutor
        orientation = if (isTutor) VERTICAL else HORIZONTAL
    }

    fun setStatsManager(manager: StatsManager?) {
        statsManager = manager
    }

    /** Shows the user's video; a user already shown gets the new view in its place. */
    fun addUserVideo(uid: Int, surface: View, isLocal: Boolean) {
        videos.remove(uid)?.let { removeView(it) }
        (surface.parent as? android.view.ViewGroup)?.removeView(surface)
        surface.tag = uid
        videos[uid] = surface
        statsManager?.addUserStats(uid, isLocal)
        addView(
            surface,
            if (orientation == VERTICAL) LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            else LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        )
    }

    fun removeUserVideo(uid: Int, isLocal: Boolean) {
        videos.remove(uid)?.let { removeView(it) }
        statsManager?.removeUserStats(uid)
    }
}
