package co.valmera.app.ui.common.offline.download

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.offline.OfflineContentStore
import co.valmera.app.data.offline.model.ContentItem
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Loads the items downloaded for offline use (all, or one course's) from the offline store and
 * removes them. The view is typed as V so the screen can declare the presenter as
 * OfflineDownloadFilesPresenter<OfflineDownloadFilesView>.
 */
open class OfflineDownloadFilesPresenter<V : OfflineDownloadFilesView> @Inject constructor(
    private val dataManager: DataManager,
    private val store: OfflineContentStore
) {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    var selectedContent: ContentItem? = null
        private set

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        disposables.clear()
        view = null
    }

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.organizationDetails

    fun setSelectedContent(content: ContentItem) {
        selectedContent = content
    }

    /** The downloads, newest first; the view hears onNoDownloads when there are none. */
    fun loadDownloads(courseName: String?) {
        view?.showRefreshing()
        disposables.add(
            Single.fromCallable { ArrayList(store.of(courseName).sortedByDescending { it.downloadedAt }) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    view?.hideRefreshing()
                    if (list.isEmpty()) view?.onNoDownloads()
                    view?.onMediaLoaded(list)
                }, { error ->
                    view?.hideRefreshing()
                    error.printStackTrace()
                    view?.onNoDownloads()
                })
        )
    }

    fun removeDownload(id: String, courseName: String?) {
        disposables.add(
            Single.fromCallable { store.remove(id) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loadDownloads(courseName) }, { it.printStackTrace() })
        )
    }
}
