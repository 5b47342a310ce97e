/*
 * Holds fetched previews in one shared map keyed by the exact string, so spellings that differ
 * miss.
 */
package co.valmera.app.utils

import co.valmera.app.utils.linkpreview.LinkPreviewData

/** Previews already read, by the text they were read for. */
class LinkPreviewCache private constructor() {

    private val previews = HashMap<String, LinkPreviewData>()

    fun get(url: String): LinkPreviewData? = previews[url]

    fun put(url: String, data: LinkPreviewData) {
        // A repeated key replaces the earlier preview.
        previews[url] = data
    }

    companion object {
        private val instance = LinkPreviewCache()

        @JvmStatic
        fun getInstance(): LinkPreviewCache = instance
    }
}
