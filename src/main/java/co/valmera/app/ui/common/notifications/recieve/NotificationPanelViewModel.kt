package co.valmera.app.ui.common.notifications.recieve

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.homeshell.HomeShellApi
import co.valmera.app.ui.common.homeshell.NotificationItem
import co.valmera.app.ui.common.notifications.create.NotificationsApi
import co.valmera.app.utils.Logger
import io.reactivex.schedulers.Schedulers

/** The user's notifications, newest first, a page at a time; the first page marks them all seen. */
class NotificationPanelViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    /** Every notification loaded so far. */
    val notificationsLiveData = MutableLiveData<Resource<List<NotificationItem>>>()

    private val api: HomeShellApi get() = dataManager.api(HomeShellApi::class.java)
    private var loaded: List<NotificationItem> = emptyList()
    private var nextPage = 1
    @Volatile
    private var hasMore = true
    private var seenMarked = false

    /** Loads the next page, unless one is loading or none is left. */
    fun loadMore() {
        if (!hasMore || notificationsLiveData.value?.status == ResourceStatus.LOADING) return
        val before = loaded
        api.notifications(dataManager.bearer(), nextPage, PAGE_SIZE).map { answer ->
            val page = answer.data
            hasMore = page?.hasMore ?: false
            before + page?.items.orEmpty()
        }.into(notificationsLiveData) {
            loaded = it
            nextPage++
            markSeen()
        }
    }

    /** The tutor's own notifications that have not gone out yet, which the tutor may still edit. */
    val scheduledLiveData = MutableLiveData<Resource<List<NotificationData>>>()

    /** Fetches the tutor's notifications, keeping those still waiting for their time. */
    fun loadScheduled() {
        dataManager.api(NotificationsApi::class.java).list(dataManager.bearer())
            .map { answer -> answer.data.orEmpty().filter { !it.sent } }
            .into(scheduledLiveData)
    }

    /** After a page came; a failed page is not retried by scrolling. */
    fun canLoadMore(): Boolean = hasMore && notificationsLiveData.value?.status == ResourceStatus.SUCCESS

    /** Once the user has seen the list, the unread ones count as read. */
    private fun markSeen() {
        if (seenMarked) return
        seenMarked = true
        disposables.add(
            api.markNotificationsSeen(dataManager.bearer())
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Logger.e(TAG, "Mark seen: ${it.message}") })
        )
    }

    companion object {
        private const val TAG = "NotificationPanel"
        private const val PAGE_SIZE = 20
    }
}
