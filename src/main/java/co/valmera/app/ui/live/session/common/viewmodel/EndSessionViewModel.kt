/*
 * A view model that only stores what the end-of-session screen sets and reads back, and loads
 * nothing itself. Each getter returns its default (an empty string, 0 or false) until the matching
 * setter runs.
 */
package co.valmera.app.ui.live.session.common.viewmodel

import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel

/** Holds what the end-of-session screen shows: the session, who ended it and how to go back. */
class EndSessionViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    private var sessionName = ""
    private var sessionType = 0
    private var studentCount = ""
    private var tutor = false
    private var tutorEnd = false
    /**
     * This is 0 until set, so getEntityId returns 0 for a screen that never called
     * setLiveSessionId.
     */
    private var liveSessionId = 0
    private var whoCalledMe = ""
    /**
     * Unlike sessionType, this starts at -1 rather than 0.
     */
    private var isAgora = -1
    private var screenType = ""
    private var entityType = ""
    private var appLogoUrl = ""

    fun setSessionName(value: String) { sessionName = value }
    fun getSessionName() = sessionName
    fun setSessionType(value: Int) { sessionType = value }
    fun setStudentCount(value: String) { studentCount = value }
    fun getStudentCount() = studentCount
    fun setIsTutor(value: Boolean) { tutor = value }
    fun isTutor() = tutor
    fun setIsTutorEnd(value: Boolean) { tutorEnd = value }
    fun isTutorEnd() = tutorEnd
    fun setLiveSessionId(value: Int) { liveSessionId = value }
    fun setWhoCalledMe(value: String) { whoCalledMe = value }
    fun getWhoCalledMe() = whoCalledMe
    fun setIsAgora(value: Int) { isAgora = value }
    fun setScreenType(value: String) { screenType = value }
    fun getScreenType() = screenType
    fun setEntityType(value: String) { entityType = value }
    fun getEntityType() = entityType
    fun setAppLogoUrl(value: String) { appLogoUrl = value }
    fun getAppLogoUrl() = appLogoUrl

    /** The session is the entity a rejoin opens again. */
    fun getEntityId() = liveSessionId
}
