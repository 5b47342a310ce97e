/*
 * Holds the form state that the screen sets through its setters. It builds the JSON body for
 * FolderApi and posts each call's result into a LiveData. Creation goes to one of three LiveData
 * by kind, while every edit goes to editFolderLiveData. The org's tags arrive in tagsLiveData; the
 * screen hands them back through setTags. Their isSelected flags then decide which tags are sent.
 * Each request reads the fields at call time, so the setters must run first.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.StringUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * A folder being made or edited: its type (1 study material, 2 video, 3 batch video to make;
 * 4, 5, 6 the same to edit), name, tags, parent folder and, for a batch's videos, the batch
 * resource; and the org's tags once fetched, flagged as picked.
 */
class NewFolderViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    private val batchNewFolderLiveData = MutableLiveData<Resource<FolderModel>>()
    private val videoFolderLiveData = MutableLiveData<Resource<FolderModel>>()
    private val batchSubfolderLiveData = MutableLiveData<Resource<FolderModel>>()
    private val editFolderLiveData = MutableLiveData<Resource<FolderModel>>()
    private val tagsLiveData = MutableLiveData<Resource<ArrayList<NameId>>>()

    /**
     * -1 marks a number as unset; create leaves parentFolderId and batchResourceId out of the body
     * while they are -1.
     */
    private var folderType = -1
    private var folderId = -1
    private var folderName: String? = null
    /**
     * The tags the folder already had, sent on edit when the org's tags were not loaded.
     */
    private var folderTags: ArrayList<NameId> = ArrayList()
    /**
     * The org's tags, whose isSelected flags mark the picks for create and for edit after loading.
     */
    private var tags: ArrayList<NameId> = ArrayList()
    private var parentFolderId = -1
    private var batchResource: String? = null
    private var batchResourceId = -1

    fun getBatchNewFolderLiveData(): LiveData<Resource<FolderModel>> = batchNewFolderLiveData
    fun getVideoFolderLiveData(): LiveData<Resource<FolderModel>> = videoFolderLiveData
    fun getBatchSubfolderLiveData(): LiveData<Resource<FolderModel>> = batchSubfolderLiveData
    fun getEditFolderLiveData(): LiveData<Resource<FolderModel>> = editFolderLiveData
    fun getTagsLiveData(): LiveData<Resource<ArrayList<NameId>>> = tagsLiveData

    fun getFolderType(): Int = folderType
    fun setFolderType(type: Int) { folderType = type }
    fun setFolderId(id: Int) { folderId = id }
    fun getFolderName(): String? = folderName
    fun setFolderName(name: String?) { folderName = name }
    fun getFolderTags(): ArrayList<NameId> = folderTags
    fun setFolderTags(tags: ArrayList<NameId>) { folderTags = tags }
    fun getTags(): ArrayList<NameId> = tags
    fun setTags(tags: ArrayList<NameId>) { this.tags = tags }
    fun getParentFolderId(): Int = parentFolderId
    fun setParentFolderId(id: Int) { parentFolderId = id }
    fun setBatchResource(resource: String?) { batchResource = resource }
    fun setBatchResourceId(id: Int) { batchResourceId = id }

    /** The names of the tags picked so far. */
    fun getSelectedTagsText(): String = StringUtils.joinNames(tags.filter { it.isSelected() })

    private fun api() = dataManager.api(FolderApi::class.java)

    fun fetchTags() {
        // A response without data becomes an empty list, so observers see success with no tags.
        api().tags(dataManager.bearer()).map { it.data ?: ArrayList() }.into(tagsLiveData)
    }

    fun createFolder() = create("MATERIAL", batchNewFolderLiveData)

    fun createVideoFolder() = create("VIDEO", videoFolderLiveData)

    fun createBatchVideoFolder() = create("BATCH_VIDEO", batchSubfolderLiveData)

    /** tagsLoaded: the org's tags were fetched, so the picked ones replace the folder's tags. */
    fun editFolder(tagsLoaded: Boolean) = edit(tagsLoaded)

    /**
     * Same request as editFolder: only name and tags are sent, never the kind, and the result
     * lands in editFolderLiveData.
     */
    fun editVideoFolder(tagsLoaded: Boolean) = edit(tagsLoaded)

    fun editBatchVideoFolder(tagsLoaded: Boolean) = edit(tagsLoaded)

    /**
     * For example, kind "VIDEO" with parentFolderId 7, batchResource null and batchResourceId -1
     * sends name, tags, kind and parentFolderId 7.
     */
    private fun create(kind: String, target: MutableLiveData<Resource<FolderModel>>) {
        val body = details(tags.filter { it.isSelected() }).apply {
            addProperty("kind", kind)
            if (parentFolderId != -1) addProperty("parentFolderId", parentFolderId)
            batchResource?.let { addProperty("batchResource", it) }
            if (batchResourceId != -1) addProperty("batchResourceId", batchResourceId)
        }
        // A response without data yields an empty FolderModel with id 0.
        api().createFolder(dataManager.bearer(), body).map { it.data ?: FolderModel() }.into(target)
    }

    private fun edit(tagsLoaded: Boolean) {
        // Without loaded tags, folderTags go unfiltered, so the folder keeps its tags as they
        // were.
        val body = details(if (tagsLoaded) tags.filter { it.isSelected() } else folderTags)
        api().editFolder(dataManager.bearer(), folderId, body).map { it.data ?: FolderModel() }.into(editFolderLiveData)
    }

    private fun details(picked: List<NameId>) = JsonObject().apply {
        // The name is trimmed; Gson sends a null name as JSON null.
        addProperty("name", folderName?.trim())
        add("tags", JsonArray().apply {
            picked.forEach { tag ->
                add(JsonObject().apply {
                    // A tag with id 0, such as one typed in SelectTagsActivity, is sent by name
                    // alone so the backend makes it.
                    if (tag.getId() > 0) addProperty("id", tag.getId())
                    addProperty("name", tag.getName())
                })
            }
        })
    }
}
