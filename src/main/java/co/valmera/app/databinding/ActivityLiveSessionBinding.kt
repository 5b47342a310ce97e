package co.valmera.app.databinding

/** The binding of res/layout/activity_live_session.xml goes by both names; LiveSessionBinding is the class. */
typealias ActivityLiveSessionBinding = LiveSessionBinding
