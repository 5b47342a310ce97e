/*
 * Gson reads the onboarding survey answer into SurveyResponse, whose data holds the survey; each
 * question carries its options, and isSelected on an option marks what the user picked.
 */
package co.valmera.app.data.model.kycSurvey

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** An onboarding (KYC) survey: its header and its questions, with the options the user has picked. */
class SurveyResponseData {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("headerInfo")
    var headerInfo: SurveyHeaderInfo? = null

    /**
     * Empty when the key is missing, since Gson keeps the initialised list.
     */
    @SerializedName("questions")
    var questions: List<SurveyQuestionModel> = emptyList()
}

class SurveyHeaderInfo {
    @SerializedName("title")
    var title: String? = null

    @SerializedName("instruction")
    var instruction: String? = null
}

/** A question; type is an AppConstants.QuestionType value (1 single, 2 multiple choice). */
class SurveyQuestionModel {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("title")
    var title: String? = null

    /**
     * Stays null when absent, which is neither the single nor the multiple choice value.
     */
    @SerializedName("type")
    var type: Int? = null

    /**
     * A missing key leaves the question optional.
     */
    @SerializedName("isMandatory")
    var isMandatory: Boolean = false

    @SerializedName("options")
    var options: List<SurveyQuestionOptions> = emptyList()
}

class SurveyQuestionOptions {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("text")
    var text: String? = null

    /**
     * Defaults to false, so an option the backend does not mark starts unpicked.
     */
    @SerializedName("isSelected")
    var isSelected: Boolean = false
}

/**
 * The backend's envelope around the survey; data is null when the answer carries none.
 */
class SurveyResponse : BaseResponseModel() {
    @SerializedName("data")
    var data: SurveyResponseData? = null
}
