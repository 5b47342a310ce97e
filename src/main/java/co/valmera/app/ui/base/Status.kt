package co.valmera.app.ui.base

/** A call's state, as the add-contact screens read it. */
enum class Status { LOADING, SUCCESS, ERROR }

/** A call's state with its data on success, or its error. */
class StatusResource<T>(val status: Status, val data: T?, val error: Throwable?) {
    companion object {
        fun <T> loading() = StatusResource<T>(Status.LOADING, null, null)

        fun <T> success(data: T?) = StatusResource(Status.SUCCESS, data, null)

        fun <T> error(error: Throwable) = StatusResource<T>(Status.ERROR, null, error)
    }
}
