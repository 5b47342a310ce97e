/*
 * Fetches a survey by id and posts it, or an error, to surveyLiveData, and posts the result of
 * sending answers to submitLiveData; the screen observes both through the read-only getters. A
 * null surveyId goes to the server as an empty string in both calls.
 */
package co.valmera.app.ui.student.onboardingKyc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single

/** Loads an onboarding survey and sends the student's answers. */
class KycViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    private val surveyLiveData = MutableLiveData<Resource<SurveyResponseData>>()
    private val submitLiveData = MutableLiveData<Resource<BaseResponseModel>>()

    fun getSurveyLiveData(): LiveData<Resource<SurveyResponseData>> = surveyLiveData

    fun getSubmitLiveData(): LiveData<Resource<BaseResponseModel>> = submitLiveData

    private fun api() = dataManager.api(KycApi::class.java)

    fun fetchSurvey(surveyId: String?) {
        // A response with no data becomes an error that carries the server's message, so observers
        // never get SUCCESS with a null survey.
        api().survey(dataManager.bearer(), surveyId.orEmpty())
            .flatMap { answer -> answer.data?.let { Single.just(it) } ?: Single.error(IllegalStateException(answer.message)) }
            .into(surveyLiveData)
    }

    /** Sends every question's picked option ids; questions with none picked go as empty lists. */
    fun submitSurvey(selectedOptions: HashMap<String, HashSet<String>>, surveyId: String?) {
        // Example: {q1: {b, a}, q2: {}} becomes {"answers": {"q1": ["a","b"], "q2": []}}. The ids
        // are sorted so the same choice always gives the same order.
        val answers = JsonObject()
        selectedOptions.forEach { (questionId, optionIds) ->
            answers.add(questionId, JsonArray().apply { optionIds.sorted().forEach { add(it) } })
        }
        val body = JsonObject().apply { add("answers", answers) }
        api().submit(dataManager.bearer(), surveyId.orEmpty(), body).into(submitLiveData)
    }
}
