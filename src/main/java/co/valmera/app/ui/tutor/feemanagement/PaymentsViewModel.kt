package co.valmera.app.ui.tutor.feemanagement

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.homeshell.FeePayments
import co.valmera.app.ui.common.homeshell.HomeShellApi

/** The fee records the user may see: a tutor's students', a student's own, a parent's chosen child's. */
class PaymentsViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val paymentsLiveData = MutableLiveData<Resource<FeePayments>>()

    fun fetchPayments() {
        val childId = dataManager.preferences.selectedStudentId
            .takeIf { dataManager.userType == "PARENT" && it != -1 }?.toString()
        dataManager.api(HomeShellApi::class.java).feePayments(dataManager.bearer(), childId)
            .map { it.data ?: FeePayments() }.into(paymentsLiveData)
    }
}
