package co.valmera.app.ui.common.appSharability.data

/** What the sharing sheet reports with its analytics events: the feature shared and any extra properties. */
class AnalyticsEventData(
    val featureName: String?,
    val properties: Map<String, Any?>?
)
