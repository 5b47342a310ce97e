package co.valmera.app.data.model.tabs

/** The call-for-help details a tabs response gives the grow page's call button. */
class CallHelpModel
