package co.valmera.app.data.model.homework

import co.valmera.app.data.model.base.StudentBaseModel
import com.google.gson.annotations.SerializedName

/** One page of a homework's students who submitted it, with how many there are in all. */
class AssignmentStudentDetailsModel {
    @SerializedName("totalStudents")
    var totalStudents: Int = 0

    @SerializedName("students")
    var students: ArrayList<StudentBaseModel>? = null
}
