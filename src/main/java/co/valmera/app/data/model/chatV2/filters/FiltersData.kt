package co.valmera.app.data.model.chatV2.filters

/** One choice of a recipients filter: a kind of user, a batch, a course. */
class UserType {
    var id: Int = 0
    var name: String? = null
    var isSelected: Boolean = false
}

/** Filter recipients by whether they have the app. */
class AppDownloads {
    var title: String? = null
    var list: ArrayList<UserType>? = null
}

/** The filters the recipients can be narrowed by. */
class FiltersData(val data: Data) {
    class Data {
        var userType: UserTypes? = null
        var batchData: Batches? = null
        var courseData: Courses? = null
        var appDownloads: AppDownloads? = null
    }

    class UserTypes(val userTypeList: ArrayList<UserType>?)
    class Batches(val batchesList: ArrayList<UserType>?)
    class Courses(val coursesList: ArrayList<UserType>?)
}
