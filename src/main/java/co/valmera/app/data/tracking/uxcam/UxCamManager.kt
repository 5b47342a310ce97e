package co.valmera.app.data.tracking.uxcam

import co.valmera.app.utils.Logger
import javax.inject.Inject

/** Session-recording events; no recording SDK is in the build, so events are only logged. */
class UxCamManager @Inject constructor() {

    fun trackEvent(eventName: String, properties: Map<String, Any>) {
        Logger.d("UxCam", "$eventName $properties")
    }
}
