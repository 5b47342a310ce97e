package co.valmera.app.data.model.caretaker

import co.valmera.app.data.model.base.TutorBaseModel
import com.google.gson.annotations.SerializedName

/** The tutors whose enquiries the signed-in user may see (v1/enquiries/tutors). */
class GetTutorsModel {
    @SerializedName("data")
    var getTutors: TutorsList = TutorsList()

    class TutorsList {
        @SerializedName("tutorsList")
        var tutorsList: ArrayList<TutorBaseModel> = ArrayList()
    }
}
