package co.valmera.app.ui.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** Base of the view models: runs a backend call off the main thread and posts its state. */
abstract class BaseViewModel(@JvmField val dataManager: DataManager) : ViewModel() {

    protected val disposables = CompositeDisposable()

    fun getDataManager(): DataManager = dataManager

    /** Posts LOADING, then SUCCESS with the answer or ERROR with what failed, as a ResourceError. */
    protected fun <T : Any> Single<T>.into(target: MutableLiveData<Resource<T>>, onSuccess: (T) -> Unit = {}) {
        target.value = Resource.loading()
        disposables.add(
            subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    target.value = Resource.success(answer)
                    onSuccess(answer)
                }, { error -> target.value = Resource.error(ResourceError.of(error)) })
        )
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
