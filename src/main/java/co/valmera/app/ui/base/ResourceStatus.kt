package co.valmera.app.ui.base

/** The state of a request that a view model reports to its screen. */
enum class ResourceStatus {
    LOADING,
    SUCCESS,
    ERROR
}
