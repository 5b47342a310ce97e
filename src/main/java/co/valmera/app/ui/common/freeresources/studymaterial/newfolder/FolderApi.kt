package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.NameId
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/** The backend calls of study-material, video and batch-resource folders and their tags. */
interface FolderApi {

    @GET("v1/study-material/tags")
    fun tags(@Header("Authorization") auth: String?): Single<TagsResponse>

    /**
     * Creates a folder: body "kind" (MATERIAL, VIDEO or BATCH_VIDEO), "name", "tags" (id and name;
     * a tag without an id is made), "parentFolderId", and for a batch's resources "batchResource"
     * and "batchResourceId".
     */
    @POST("v1/study-material/folders")
    fun createFolder(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<FolderResponse>

    /** Renames a folder and sets its tags: body "name", "tags". */
    @PUT("v1/study-material/folders")
    fun editFolder(
        @Header("Authorization") auth: String?,
        @Query("folderId") folderId: Int,
        @Body body: JsonObject
    ): Single<FolderResponse>

    /** The folders of a kind inside a parent folder (none: the top level). */
    @GET("v1/study-material/folders")
    fun folders(
        @Header("Authorization") auth: String?,
        @Query("kind") kind: String,
        @Query("parentFolderId") parentFolderId: Int?
    ): Single<FoldersResponse>
}

class TagsResponse : BaseResponseModel() {
    @SerializedName("data")
    var data: ArrayList<NameId>? = null
}

class FolderModel {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("kind")
    var kind: String? = null

    @SerializedName("parentFolderId")
    var parentFolderId: Int? = null

    @SerializedName("tags")
    var tags: List<NameId> = emptyList()
}

class FolderResponse : BaseResponseModel() {
    @SerializedName("data")
    var data: FolderModel? = null
}

class FoldersResponse : BaseResponseModel() {
    @SerializedName("data")
    var data: List<FolderModel>? = null
}
