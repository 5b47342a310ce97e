package co.valmera.app.ui.tutor.batchTimings

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.batchdetails.BatchTiming
import co.valmera.app.ui.tutor.batchdetails.TutorBatchesApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** A batch's classes on one weekday; adding classes on several days; taking one off. */
class BatchTimingViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val timingsLiveData = MutableLiveData<Resource<List<BatchTiming>>>()
    val saveLiveData = MutableLiveData<Resource<List<BatchTiming>>>()

    private val api: TutorBatchesApi get() = dataManager.api(TutorBatchesApi::class.java)

    fun loadTimings(batchCode: String?, weekday: Int) {
        api.timings(dataManager.bearer(), batchCode, weekday).map { it.data.orEmpty() }.into(timingsLiveData)
    }

    /** The same class (times and topic) on each of the weekdays. */
    fun addTimings(batchCode: String?, weekdays: List<Int>, startTime: String, endTime: String, topic: String) {
        val body = JsonObject().apply {
            addProperty("batchCode", batchCode)
            add("weekdays", JsonArray().also { days -> weekdays.forEach { days.add(it) } })
            addProperty("startTime", startTime)
            addProperty("endTime", endTime)
            addProperty("topic", topic)
        }
        api.addTimings(dataManager.bearer(), body).map { it.data.orEmpty() }.into(saveLiveData)
    }

    /** Takes the class off; the day's classes are shown again from the answer. */
    fun deleteTiming(timing: BatchTiming) {
        val body = JsonObject().apply {
            addProperty("batchCode", timing.batchCode)
            addProperty("weekday", timing.weekday)
            addProperty("startTime", timing.startTime)
        }
        api.deleteTiming(dataManager.bearer(), body).map { it.data.orEmpty() }.into(timingsLiveData)
    }
}
