package co.valmera.app.ui.tutor.attendance.mark

import co.valmera.app.data.model.attendance.AttendanceItem
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** A batch's class attendance: the marks of a date, marking, changing marks and remarks. */
interface AttendanceApi {

    class ClassAttendance {
        var marked: Boolean = false
        var students: ArrayList<AttendanceItem> = ArrayList()
    }

    class Answer<T> {
        var message: String? = null
        var data: T? = null
    }

    @GET("v1/batch/attendance")
    fun classAttendance(@Header("Authorization") auth: String?, @Query("batchCode") batchCode: String?, @Query("date") date: String?): Single<Answer<ClassAttendance>>

    /** Body: batchCode, date and "attendance", each mark a studentId and a status. */
    @POST("v1/batch/attendance")
    fun mark(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Answer<ClassAttendance>>

    @POST("v1/batch/attendance/update")
    fun update(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Answer<ClassAttendance>>

    @POST("v1/batch/attendance/remark")
    fun remark(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Answer<Any>>
}
