package co.valmera.app.ui.tutor.enquiry.list

import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.data.model.enquiry.EnquiryListModel
import co.valmera.app.ui.tutor.enquiry.create.Assignee
import co.valmera.app.ui.tutor.enquiry.details.EnquiryActivitiesModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** The backend calls of the enquiry CRM. */
interface EnquiryApi {

    /** The tutors whose enquiries the user may see: the user, and those who made the user a caretaker. */
    @GET("v1/enquiries/tutors")
    fun tutors(@Header("Authorization") auth: String?): Single<GetTutorsModel>

    /**
     * A page of enquiries: "page" (from 1), "limit", "search", "sort" (AppConstants.SortType value),
     * "status", "source", "followUpType", "activityStatus", "assignedTo", "subject" (comma-joined),
     * "startDate", "endDate" (yyyy-MM-dd, on the date added) and "tutorId" (another tutor's list).
     */
    @GET("v1/enquiries")
    fun enquiries(@Header("Authorization") auth: String?, @QueryMap query: Map<String, String>): Single<EnquiryListModel>

    /** A new enquiry: "name" (required), "mobile", "email", "subject", "source", "notes", "ownerId" (another tutor's list). */
    @POST("v1/enquiries")
    fun addEnquiry(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    /** The owner tutor and their co-owners. */
    @GET("v1/enquiries/assignees")
    fun assignees(@Header("Authorization") auth: String?): Single<Assignee.AssigneesModel>

    /**
     * Assigns enquiries to "assignedTo": those in "selectedArray", or with "isAllSelected" all that
     * match the filters sent (as for the list) less "deSelectedArray".
     */
    @POST("v1/enquiries/assign")
    fun assign(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    /** Sends an SMS to enquiries picked as for assign ("enquiryIdArray", "allSelected", "deselectedArray"); body "message". */
    @POST("v1/enquiries/sms")
    fun sendSms(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    /** The people who may see the user's enquiries. */
    @GET("v1/enquiries/caretakers")
    fun caretakers(@Header("Authorization") auth: String?): Single<Assignee.AssigneesModel>

    /** A new co-owner: "name", "mobile". */
    @POST("v1/enquiries/coowners")
    fun addCoowner(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    @GET("v1/enquiries/activities")
    fun activities(@Header("Authorization") auth: String?, @Query("enquiryId") enquiryId: Int): Single<EnquiryActivitiesModel>
}
