package co.valmera.app.ui.common.offline.download

import com.google.android.exoplayer2.trackselection.MappingTrackSelector

/** What the players' track menus may offer. */
object TrackUtils {

    /** Whether any renderer has a track to choose from. */
    @JvmStatic
    fun hasSelectableTracks(info: MappingTrackSelector.MappedTrackInfo): Boolean =
        (0 until info.rendererCount).any { info.getTrackGroups(it).length > 0 }
}
