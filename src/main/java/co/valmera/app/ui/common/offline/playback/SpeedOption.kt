package co.valmera.app.ui.common.offline.playback

/** A playback speed of the players' speed menu: the factor and its label ("1X NORMAL"). */
data class SpeedOption(val speed: Float?, val label: String?)
