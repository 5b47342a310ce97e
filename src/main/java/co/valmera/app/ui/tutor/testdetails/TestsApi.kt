package co.valmera.app.ui.tutor.testdetails

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/** The backend calls of batch tests: set, edit, delete, maximum marks, students' marks and the stats worked out from them. */
interface TestsApi {

    /** The created test's "test"; body: batchCode, testType, testName, startTime or endTime and the other settings. */
    @POST("v1/batch/tests")
    fun createTest(@Header("Authorization") auth: String?, @Body test: TestBaseModel): Single<DataResponse<TestResponse>>

    @PUT("v1/batch/tests")
    fun updateTest(@Header("Authorization") auth: String?, @Body test: TestBaseModel): Single<DataResponse<TestResponse>>

    @DELETE("v1/batch/tests")
    fun deleteTest(@Header("Authorization") auth: String?, @Query("batchTestId") batchTestId: Int, @Query("batchCode") batchCode: String?): Single<BaseResponseModel>

    /** One page (20 students) of a test's marks with ranks, and the stats of the whole test. */
    @GET("v1/batch/tests/stats")
    fun stats(@Header("Authorization") auth: String?, @Query("batchTestId") batchTestId: Int, @Query("page") page: Int): Single<DataResponse<BatchStats>>

    /** Body: batchTestId, maxMarks, sections (name, maxMarks) adding up to maxMarks or none. */
    @POST("v1/batch/tests/max-marks")
    fun saveMaxMarks(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: batchTestId, sendSms, marks (studentId, marks, isPresent). */
    @POST("v1/batch/tests/marks")
    fun saveMarks(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** The signed-in student's (a parent's child's) marks and rank in a test. */
    @GET("v1/student/tests/stats")
    fun studentStats(@Header("Authorization") auth: String?, @Query("batchTestId") batchTestId: Int): Single<DataResponse<StudentMarks>>

    /** The same result with each attempt's marks, rank and the highest marks, as the student's result screen shows it. */
    @GET("v1/student/tests/stats")
    fun studentTestStats(@Header("Authorization") auth: String?, @Query("batchTestId") batchTestId: Int): Single<DataResponse<StudentTestStatsv2>>

    /** The signed-in student's (a parent's child's) tests in one of his batches. */
    @GET("v1/student/tests")
    fun studentTests(@Header("Authorization") auth: String?, @Query("batchCode") batchCode: String?): Single<DataResponse<List<TestBaseModel>>>

    /** Where the student takes an online test again, while attempts are left. */
    @GET("v1/student/tests/link")
    fun testLink(@Header("Authorization") auth: String?, @Query("batchTestId") batchTestId: Int): Single<DataResponse<TestLinkModel.TestLink>>

    /** The top students of a test (at most limit), best first, with their marks and ranks. */
    @GET("v1/student/tests/leaderboard")
    fun leaderboard(@Header("Authorization") auth: String?, @Query("batchTestId") batchTestId: Int, @Query("limit") limit: Int): Single<DataResponse<List<StudentMarks>>>

    /** Who owns the batch and what its co-owners may do, as the test wizard checks before sending a tutor to the batch's details. */
    @GET("v1/batch/settings")
    fun batchSettings(@Header("Authorization") auth: String?, @Query("batchCode") batchCode: String?): Single<BatchSettingsModel>

    /** The subjects a batch is taught in (none until its details name them). */
    @GET("v1/batch/subjects")
    fun batchSubjects(@Header("Authorization") auth: String?, @Query("batchCode") batchCode: String?): Single<DataResponse<ArrayList<NameId>>>

    /** Names the subjects a batch is taught in; answers the batch's subjects. */
    @POST("v1/batch/subjects")
    fun saveBatchSubjects(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<DataResponse<ArrayList<NameId>>>

    /** Every subject of the syllabus, that a batch may be taught in. */
    @GET("v1/syllabus/subjects")
    fun subjects(@Header("Authorization") auth: String?): Single<DataResponse<ArrayList<NameId>>>

    @GET("v1/syllabus/chapters")
    fun chapters(@Header("Authorization") auth: String?, @Query("subjectId") subjectId: Int): Single<DataResponse<ArrayList<NameId>>>

    @GET("v1/syllabus/topics")
    fun topics(@Header("Authorization") auth: String?, @Query("chapterId") chapterId: Int): Single<DataResponse<ArrayList<Topic>>>

    class DataResponse<T> {
        var message: String? = null
        var data: T? = null
    }

    class TestResponse {
        var test: TestBaseModel? = null
    }
}
