/*
 * Builds the JSON body of a notice and posts it through NoticesApi. body() fills the fields every
 * kind shares, each public method adds its own targets, and send() posts the result. send()
 * reports the outcome to the bound listener with notification code 2 on success or 3 on failure,
 * then calls onTaskComplete with the same id. The lists passed to send() only feed that
 * notification.
 */
package co.valmera.app.ui.tutor.batch.notices.send

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Posts an announcement for SendNewNoticeService: to batches (with their courses and folders),
 * several batches or courses, students, or mobile numbers. Each request ends with a notification
 * of success (2) or failure (3) and onTaskComplete.
 */
class SendNoticePresenter @Inject constructor(private val dataManager: DataManager) {

    private var view: SendNoticeTask.SendNoticeTaskListener? = null
    private val disposables = CompositeDisposable()

    fun bindView(view: SendNoticeTask.SendNoticeTaskListener) {
        this.view = view
    }

    fun detachView() {
        // clear() rather than dispose() keeps the composite usable if the presenter is bound
        // again.
        disposables.clear()
        view = null
    }

    fun getDataManager(): DataManager = dataManager

    /**
     * A null list yields an empty array, so every target key is always present.
     */
    private fun strings(list: List<String>?) = JsonArray().apply { list.orEmpty().forEach { add(it) } }

    private fun body(text: String?, noticeTypes: List<String>?, attachments: JsonArray?, isSms: Boolean) = JsonObject().apply {
        addProperty("text", text)
        add("noticeTypes", strings(noticeTypes))
        // Null attachments become an empty array.
        add("attachments", attachments ?: JsonArray())
        addProperty("isSms", isSms)
    }

    /**
     * Both outcomes end with onTaskComplete(id), so the task that started the request always
     * learns that it is finished.
     */
    private fun send(id: Int, body: JsonObject, batches: ArrayList<BatchBaseModel>, courseIds: ArrayList<String>,
                     folderIds: ArrayList<String>, mobileNumbers: ArrayList<String>, text: String?) {
        disposables.add(
            dataManager.api(NoticesApi::class.java).send(dataManager.bearer(), body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.showNotification(false, 2, id, batches, courseIds, folderIds, mobileNumbers, text, JsonArray())
                    view?.onTaskComplete(id)
                }, {
                    view?.showNotification(false, 3, id, batches, courseIds, folderIds, mobileNumbers, text, JsonArray())
                    view?.onTaskComplete(id)
                })
        )
    }

    fun sendBatchNotice(id: Int, batches: ArrayList<BatchBaseModel>, noticeTypes: ArrayList<String>, courseIds: ArrayList<String>,
                        folderIds: ArrayList<String>, text: String?, attachments: JsonArray?, isSms: Boolean) {
        val body = body(text, noticeTypes, attachments, isSms).apply {
            // Batches without a code are dropped from batchCodes.
            add("batchCodes", strings(batches.mapNotNull { it.batchCode }))
            add("courseIds", strings(courseIds))
            add("folderIds", strings(folderIds))
        }
        send(id, body, batches, courseIds, folderIds, ArrayList(), text)
    }

    fun sendMultiBatchNotice(id: Int, attachmentCount: Int, noticeTypes: ArrayList<String>, batchIds: ArrayList<String>,
                             courseIds: ArrayList<String>, text: String?, attachments: JsonArray?, isSms: Boolean) {
        val body = body(text, noticeTypes, attachments, isSms).apply {
            add("batchCodes", strings(batchIds))
            add("courseIds", strings(courseIds))
        }
        // The notification gets only the course ids. The batch codes go to the server alone.
        send(id, body, ArrayList(), courseIds, ArrayList(), ArrayList(), text)
    }

    fun sendStudentNotice(id: Int, text: String?, noticeTypes: ArrayList<String>, studentIds: ArrayList<String>, emailIds: ArrayList<String>,
                          attachments: ArrayList<Attachment>, mobileRegex: String?, uploaded: JsonArray?, isSms: Boolean, tutorId: Int) {
        val body = body(text, noticeTypes, uploaded, isSms).apply {
            // The student request carries studentIds and emailIds as targets.
            add("studentIds", strings(studentIds))
            add("emailIds", strings(emailIds))
        }
        send(id, body, ArrayList(), ArrayList(), ArrayList(), ArrayList(), text)
    }

    fun sendMobileNotice(id: Int, text: String?, noticeTypes: ArrayList<String>, batchIds: ArrayList<String>, courseIds: ArrayList<String>,
                         mobileNumbers: String?, attachments: JsonArray?, isSms: Boolean) {
        // The comma list is split, trimmed and stripped of blanks, so "111, ,222 " becomes
        // ["111","222"].
        val numbers = mobileNumbers.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val body = body(text, noticeTypes, attachments, isSms).apply {
            add("mobileNumbers", strings(numbers))
            add("batchCodes", strings(batchIds))
            add("courseIds", strings(courseIds))
        }
        // The cleaned numbers, not the raw string, go into the notification.
        send(id, body, ArrayList(), courseIds, ArrayList(), ArrayList(numbers), text)
    }
}
