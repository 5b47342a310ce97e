package co.valmera.app.ui.tutor.attendance.mark

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.attendance.AttendanceItem
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Turns a class's marks into the backend's form and saves a student's remark. */
class AttendancePresenter<V : AttendanceView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        compositeDisposable.dispose()
        view = null
    }

    private fun mark(item: AttendanceItem) = JsonObject().apply {
        addProperty("studentId", item.studentId)
        addProperty("status", if (item.present == 1) "PRESENT" else "ABSENT")
    }

    /** Every student's mark, for a class not marked yet. */
    fun getMarkAttendanceJson(items: List<AttendanceItem>): JsonArray = JsonArray().apply { items.forEach { add(mark(it)) } }

    /** Only the marks that differ from the saved ones (saved: the items as last loaded). */
    fun getUpdateAttendanceJson(items: List<AttendanceItem>, saved: List<AttendanceItem>?): JsonArray = JsonArray().apply {
        items.filter { item -> saved?.firstOrNull { it.studentId == item.studentId }?.present != item.present }
            .forEach { add(mark(it)) }
    }

    /** Saves a remark on a saved mark; the batch and class ids are the screen's, the record is the mark's. */
    fun updateRemark(studentId: String?, attendanceId: Int, remark: String, batchId: Int, classId: Int) {
        val body = JsonObject().apply {
            addProperty("studentId", studentId)
            addProperty("attendanceId", attendanceId)
            addProperty("remark", remark)
        }
        compositeDisposable.add(
            dataManager.api(AttendanceApi::class.java).remark(dataManager.bearer(), body)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.onRemarkUpdated() }, { view?.onErrorMessage(RetrofitException.from(it).errorMessage.orEmpty()) })
        )
    }
}
