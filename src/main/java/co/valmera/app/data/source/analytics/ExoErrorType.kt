package co.valmera.app.data.source.analytics

/** The kind of ExoPlayer failure a live session's player reports in its analytics. */
enum class ExoErrorType {
    EXO_ERR_TYPE_AUDIO,
    EXO_ERR_TYPE_RENDERER,
    EXO_ERR_TYPE_SOURCE,
    EXO_ERR_TYPE_REMOTE,
    EXO_ERR_TYPE_UNEXPECTED
}
