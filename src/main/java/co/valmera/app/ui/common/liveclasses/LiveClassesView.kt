package co.valmera.app.ui.common.liveclasses

import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.LiveSessionResponse

/** The go-live form as its presenter sees it. */
interface LiveClassesView {

    fun showLoading()

    fun hideLoading()

    fun showMessage(message: String?)

    fun showErrorMessage(message: String?)

    /** A message the form checked for itself (isError) or a plain notice. */
    fun showMessage(message: String, isError: Boolean) = if (isError) showErrorMessage(message) else showMessage(message)

    /** The tutor's hours do not allow the class and no recharge is offered. */
    fun showRechargeError(message: String) = showErrorMessage(message)

    fun onLiveDataLoaded(liveDataResponse: LiveDataResponseModel)

    fun onSessionDetailsLoaded(liveSessionResponse: LiveSessionResponse)

    fun onExistingSessionLoaded(data: ExistingData)

    fun onAssigneesLoaded(assigneeData: ArrayList<AssigneeData>?)

    fun onSessionCreated(data: CreateData)

    fun onLiveSessionStarted(liveSessionStartRM: CreateLiveSessionResponseModel)

    fun onClassDeleted()
}
