package co.valmera.app.ui.student.attendance

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.shared.batch.list.AttendanceRecord
import co.valmera.app.ui.shared.batch.list.HomeListsApi

/** The signed-in student's attendance records, or the parent's child's. */
class StudentAttendanceViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val attendanceLiveData = MutableLiveData<Resource<List<AttendanceRecord>>>()

    /** A call already under way is not repeated. */
    fun fetchAttendance() {
        if (attendanceLiveData.value?.status == ResourceStatus.LOADING) return
        dataManager.api(HomeListsApi::class.java).attendance(dataManager.bearer())
            .map { it.data.orEmpty() }.into(attendanceLiveData)
    }
}
