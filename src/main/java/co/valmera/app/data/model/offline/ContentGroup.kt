package co.valmera.app.data.model.offline

/** The downloads of one course, as a group in the offline list. */
class ContentGroup(var courseName: String? = null, var count: Int = 0)
