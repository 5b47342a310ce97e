package co.valmera.app.ui.tutor.createbatch.selectitem

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.payments.structure.FeeStructure
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** A tutor's subjects, courses and categories (kind: "subjects", "courses", "categories") and fee structures. */
interface SelectApi {

    class Answer<T> {
        var message: String? = null
        var data: T? = null
    }

    @GET("v1/tutor/{kind}")
    fun items(@Header("Authorization") auth: String?, @Path("kind") kind: String): Single<Answer<ArrayList<NameId>>>

    /** Body "name", and for a subject the id of what it belongs to under its key, "batchId". */
    @POST("v1/tutor/{kind}")
    fun create(@Header("Authorization") auth: String?, @Path("kind") kind: String, @Body body: JsonObject): Single<Answer<NameId>>

    @GET("v1/fees/structures")
    fun feeStructures(@Header("Authorization") auth: String?): Single<Answer<ArrayList<FeeStructure>>>

    /** Body "name", "amount". */
    @POST("v1/fees/structures")
    fun createFeeStructure(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<Answer<FeeStructure>>
}
