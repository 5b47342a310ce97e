package co.valmera.app.ui.base

import co.valmera.app.data.network.retrofit.RetrofitException

/** The error a view model posts for a failed backend call, with the call's RetrofitException. */
class ResourceError(val retrofitException: RetrofitException?, cause: Throwable?) : Exception(cause) {

    override fun getLocalizedMessage(): String? = retrofitException?.errorMessage ?: cause?.localizedMessage

    companion object {
        fun of(error: Throwable): ResourceError =
            error as? ResourceError ?: ResourceError(RetrofitException.from(error), error)
    }
}
