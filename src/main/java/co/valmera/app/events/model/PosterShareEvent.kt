package co.valmera.app.events.model

/** Sent when the tutor opens the share options of a personalised poster. */
class PosterShareEvent(val posterId: Int? = null)
