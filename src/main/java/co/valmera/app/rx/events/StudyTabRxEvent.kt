package co.valmera.app.rx.events

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent

/** Sent when the study tab's lists (courses, coupons on them) changed and should load again. */
class StudyTabRxEvent : BaseSocketEvent()
