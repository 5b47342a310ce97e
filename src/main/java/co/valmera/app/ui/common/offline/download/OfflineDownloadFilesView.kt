/*
 * Its presenter calls showRefreshing before a load and hideRefreshing when the load ends. An empty
 * load gets onNoDownloads and then an empty onMediaLoaded; a failed load gets only onNoDownloads.
 */
package co.valmera.app.ui.common.offline.download

import co.valmera.app.data.model.offline.ContentGroup
import co.valmera.app.data.offline.model.ContentItem

/** The offline downloads list as its presenter drives it. */
interface OfflineDownloadFilesView {
    fun refreshData()
    fun onFilesLoaded(list: ArrayList<ContentItem>, type: String?)
    fun onGroupsLoaded(list: ArrayList<ContentGroup>)
    fun onNoDownloads()
    fun onMediaLoaded(list: ArrayList<ContentItem>)
    fun showRefreshing()
    fun hideRefreshing()
}
