package co.valmera.app.ui.antmedia.player

import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection

/**
 * How the live player picks among a stream's qualities: adaptively, switching up only after 10 s
 * of buffer and down below 25 s, keeping 25 s when switching.
 */
class TrackSelectionFactory : AdaptiveTrackSelection.Factory(
    MIN_DURATION_FOR_QUALITY_INCREASE_MS,
    MAX_DURATION_FOR_QUALITY_DECREASE_MS,
    MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
    BANDWIDTH_FRACTION
) {
    companion object {
        const val MIN_DURATION_FOR_QUALITY_INCREASE_MS = 10_000
        const val MAX_DURATION_FOR_QUALITY_DECREASE_MS = 25_000
        const val MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25_000
        const val BANDWIDTH_FRACTION = 0.7f
    }
}
