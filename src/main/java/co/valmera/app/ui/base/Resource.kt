package co.valmera.app.ui.base

/** A request's state with its data on success, or the error that ended it. */
data class Resource<out T>(val status: ResourceStatus, val data: T?, val error: Throwable?) {
    companion object {
        fun <T> loading(data: T? = null): Resource<T> = Resource(ResourceStatus.LOADING, data, null)

        fun <T> success(data: T?): Resource<T> = Resource(ResourceStatus.SUCCESS, data, null)

        fun <T> error(error: Throwable?, data: T? = null): Resource<T> = Resource(ResourceStatus.ERROR, data, error)
    }
}
