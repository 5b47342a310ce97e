package co.valmera.app.ui.common.live

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.liveclasses.LiveClassesApi

/**
 * Pages through the courses a live class can be held for, optionally narrowed by a search. Each
 * answer comes with the refresh flag it was asked with: a refresh replaces the list, otherwise the
 * page is appended.
 */
class CourseListLiveViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    private val courseListLiveData = MutableLiveData<Resource<Pair<Boolean, CourseListModel>>>()
    private var searchQuery: String? = null
    private var nextPage = 1
    private var hasMore = true
    private var loading = false

    fun getCourseListLiveData(): LiveData<Resource<Pair<Boolean, CourseListModel>>> = courseListLiveData

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    fun isLoading(): Boolean = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMoreItems(): Boolean = hasMore

    /**
     * Asks for the next pages (pages of PAGE_SIZE courses; pageSize pages a request), from the
     * first when refreshData. courseIds are listed first, the first of them being the course the
     * class was started from.
     */
    fun loadCourseList(refreshData: Boolean, courseIds: ArrayList<Int>, pageSize: Int) {
        if (refreshData) {
            nextPage = 1
            hasMore = true
        }
        loading = true
        val page = nextPage
        dataManager.api(LiveClassesApi::class.java)
            .courses(dataManager.bearer(), page, PAGE_SIZE * pageSize, searchQuery, courseIds.joinToString(","))
            .map { Pair(refreshData, it) }
            .into(courseListLiveData) {
                nextPage = page + 1
                hasMore = it.second.hasMore
            }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
