package co.valmera.app.ui.common.videostore.categoryListing

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** The screen a deeplink was opened from; DeeplinkModel carries it as paramSource. */
internal var DeeplinkModel.clickSource: String?
    get() = paramSource
    set(value) {
        paramSource = value
    }
