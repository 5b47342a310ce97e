package co.valmera.app.ui.common.store.course.content

import co.valmera.app.data.model.videostore.content.ContentBaseModel

/** The screen holding a course's content list: a folder picked opens there. */
interface CourseContentListener {
    fun onUploadStarted(folderId: Int, contentModel: ContentBaseModel?, amount: Long, title: String)
}
