package co.valmera.app.ui.modules.profile.parent

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/** The backend calls of a student's parents. */
interface ParentApi {

    /** Adds a parent to a student: body "studentId", "name", "mobile", "email". */
    @POST("v1/profile/parents")
    fun addParent(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Changes a parent's name, mobile or email: body "name", "mobile", "email", "userType". */
    @PUT("v1/profile/parents")
    fun updateParent(
        @Header("Authorization") auth: String?,
        @Query("parentId") parentId: Int,
        @Body body: JsonObject
    ): Single<BaseResponseModel>
}
