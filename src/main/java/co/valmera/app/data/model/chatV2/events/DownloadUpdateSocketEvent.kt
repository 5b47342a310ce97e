package co.valmera.app.data.model.chatV2.events

/** The set of downloaded items changed: lists of them reload. */
class DownloadUpdateSocketEvent : BaseSocketEvent()
