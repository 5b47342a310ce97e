/*
 * Holds one LiveData for each syllabus request: chapters, topics, all subjects, a batch's
 * subjects, and the answer to saving a batch's subjects. Each fetch hands a TestsApi call to into
 * together with the LiveData it fills. A missing data field becomes an empty list, so observers
 * receive a list and never null. fetchSubjects passes the batch-subjects request to into as a
 * block that follows the all-subjects request.
 */
package co.valmera.app.ui.tutor.createtest

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.testdetails.TestsApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The syllabus the test wizard picks from: a subject's chapters, a chapter's topics; the subjects a batch is taught in. */
class SyllabusViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val chaptersLiveData = MutableLiveData<Resource<ArrayList<NameId>>>()
    val topicsLiveData = MutableLiveData<Resource<ArrayList<Topic>>>()
    val subjectsLiveData = MutableLiveData<Resource<ArrayList<NameId>>>()
    val batchSubjectsLiveData = MutableLiveData<Resource<ArrayList<NameId>>>()
    val savedLiveData = MutableLiveData<Resource<ArrayList<NameId>>>()

    /**
     * The TestsApi service is obtained from dataManager on every access.
     */
    private val api: TestsApi get() = dataManager.api(TestsApi::class.java)

    fun fetchChapters(subjectId: Int) = api.chapters(dataManager.bearer(), subjectId).map { it.data ?: arrayListOf() }.into(chaptersLiveData)

    fun fetchTopics(chapterId: Int) = api.topics(dataManager.bearer(), chapterId).map { it.data ?: arrayListOf() }.into(topicsLiveData)

    /** All subjects, then the batch's own. */
    fun fetchSubjects(batchCode: String?) = api.subjects(dataManager.bearer()).map { it.data ?: arrayListOf() }.into(subjectsLiveData) {
        // Uses the batch code given to fetchSubjects, and fills the separate LiveData that the
        // ticking observers read.
        api.batchSubjects(dataManager.bearer(), batchCode).map { it.data ?: arrayListOf() }.into(batchSubjectsLiveData)
    }

    fun saveBatchSubjects(batchCode: String?, subjectIds: List<Int>) {
        val body = JsonObject().apply {
            addProperty("batchCode", batchCode)
            // The ids go out as a JSON array in list order. Batch code "B1" with ids [3, 5] gives
            // {"batchCode":"B1","subjectIds":[3,5]}.
            add("subjectIds", JsonArray().apply { subjectIds.forEach { add(it) } })
        }
        api.saveBatchSubjects(dataManager.bearer(), body).map { it.data ?: arrayListOf() }.into(savedLiveData)
    }
}
