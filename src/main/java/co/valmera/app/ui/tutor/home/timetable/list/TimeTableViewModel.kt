package co.valmera.app.ui.tutor.home.timetable.list

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.shared.batch.list.HomeBatch
import co.valmera.app.ui.shared.batch.list.HomeClass
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import com.google.gson.JsonObject

/** The signed-in user's weekly classes, and a tutor's new class with the batches it may go in. */
class TimeTableViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val classesLiveData = MutableLiveData<Resource<List<HomeClass>>>()
    val batchChoicesLiveData = MutableLiveData<Resource<List<HomeBatch>>>()
    val addClassLiveData = MutableLiveData<Resource<HomeClass>>()

    private val api: HomeListsApi get() = dataManager.api(HomeListsApi::class.java)

    /** A call already under way is not repeated. */
    fun fetchTimeTable() {
        if (classesLiveData.value?.status == ResourceStatus.LOADING) return
        api.timetable(dataManager.bearer()).map { it.data.orEmpty() }.into(classesLiveData)
    }

    /** The tutor's batches, to pick the new class's batch from. */
    fun fetchBatchChoices() = api.batches(dataManager.bearer()).map { it.data.orEmpty() }.into(batchChoicesLiveData)

    /** On success the timetable is fetched again. */
    fun addClass(batchCode: String?, weekday: Int, startTime: String, endTime: String, topic: String) {
        val body = JsonObject().apply {
            addProperty("batchCode", batchCode)
            addProperty("weekday", weekday)
            addProperty("startTime", startTime)
            addProperty("endTime", endTime)
            addProperty("topic", topic)
        }
        api.addClass(dataManager.bearer(), body).map { it.data ?: HomeClass() }.into(addClassLiveData) { fetchTimeTable() }
    }
}
