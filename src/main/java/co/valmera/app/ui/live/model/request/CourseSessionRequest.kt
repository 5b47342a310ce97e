package co.valmera.app.ui.live.model.request

/** Starts or ends a live class held for courses: the courses' entity name and the session. */
data class CourseSessionRequest(val entityName: String?, val sessionId: Int)
