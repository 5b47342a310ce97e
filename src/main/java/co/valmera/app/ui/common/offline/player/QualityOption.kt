package co.valmera.app.ui.common.offline.player

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/** A video resolution of the quality menu ("1280 x 720"): the renderer and track it selects. */
data class QualityOption(
    val name: String?,
    val rendererIndex: Int,
    val selectionOverride: DefaultTrackSelector.SelectionOverride?,
    val trackType: Int
)
