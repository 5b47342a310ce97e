package co.valmera.app.ui.common.chat

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

/** The signed-in user as the chat screens show him. */
fun DataManager.chatUser(): UserBaseModel = UserBaseModel().apply {
    id = userIdValue
    name = userName.orEmpty()
    imageUrl = userImageUrl
    type = userTypeValue
}

/** Runs a chat call: the answer on the main thread, or a failure's message (null for a generic one). */
fun <T : Any> CompositeDisposable.chatCall(
    schedulers: SchedulerProvider,
    call: Single<T>,
    onError: (RetrofitException) -> Unit,
    onSuccess: (T) -> Unit
) {
    add(call.subscribeOn(schedulers.io()).observeOn(schedulers.ui())
        .subscribe({ onSuccess(it) }, { onError(RetrofitException.from(it)) }))
}
