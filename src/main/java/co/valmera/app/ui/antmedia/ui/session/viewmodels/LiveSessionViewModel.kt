package co.valmera.app.ui.antmedia.ui.session.viewmodels

import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel

/** The live-session room's view model; the end screen reads the session's settings through it. */
class LiveSessionViewModel(dataManager: DataManager) : BaseViewModel(dataManager)
