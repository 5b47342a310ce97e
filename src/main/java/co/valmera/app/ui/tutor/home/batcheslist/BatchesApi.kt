package co.valmera.app.ui.tutor.home.batcheslist

import co.valmera.app.data.model.batchV2.BatchesListingModel
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/** The backend call of a tutor's batch listing. */
interface BatchesApi {

    /**
     * One page (from 1) of the tutor's archived or other batches whose name or subject holds the
     * search; sortBy "batchName", "createdAt" (the latest first) or "" (as added).
     */
    @GET("v1/tutor/batches")
    fun batches(
        @Header("Authorization") auth: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("search") search: String?,
        @Query("sortBy") sortBy: String?,
        @Query("archived") archived: Boolean
    ): Single<BatchesListingModel>
}
