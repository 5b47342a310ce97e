/*
 * Declares Retrofit endpoints under v1/fees. Each takes the Authorization header and returns an
 * RxJava Single of Answer, which carries the payload in data beside a message. Structures and
 * students come back as Item lists. One record is fetched by its id as the recordId query
 * parameter, and create, update and delete each post a JSON body and get a FeeRecord back.
 */
package co.valmera.app.ui.tutor.feemanagement

import co.valmera.app.data.model.payments.feerecord.FeeRecord
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** A tutor's fee structures, students and fee records with their instalments. */
interface FeeRecordsApi {

    class Answer<T> {
        var message: String? = null
        var data: T? = null
    }

    class Item {
        var id: String? = null
        var name: String? = null
        var amount: Double = 0.0
        /**
         * Pickers that label entries by toString show the name, and a null name shows as an empty
         * string.
         */
        override fun toString() = name.orEmpty()
    }

    @GET("v1/fees/structures")
    fun structures(@Header("Authorization") auth: String?): Single<Answer<List<Item>>>

    @GET("v1/fees/students")
    fun students(@Header("Authorization") auth: String?): Single<Answer<List<Item>>>

    @GET("v1/fees/record")
    fun record(@Header("Authorization") auth: String?, @Query("recordId") id: Int): Single<Answer<FeeRecord>>

    @POST("v1/fees/record")
    fun create(@Header("Authorization") auth: String?, @Body record: JsonObject): Single<Answer<FeeRecord>>

    @POST("v1/fees/record/update")
    fun update(@Header("Authorization") auth: String?, @Body record: JsonObject): Single<Answer<FeeRecord>>

    @POST("v1/fees/record/delete")
    fun delete(@Header("Authorization") auth: String?, @Body record: JsonObject): Single<Answer<FeeRecord>>
}
