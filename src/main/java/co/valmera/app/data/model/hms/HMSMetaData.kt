/*
 * Bundles nullable status strings, poll data, submitted poll entries and an image URL into one
 * immutable record. Every field defaults to null except platform, which defaults to "android", so
 * callers can pass only the fields they set.
 */
package co.valmera.app.data.model.hms

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultDataHMS

data class HMSMetaData(
    val chatStatus: String? = null,
    val handraiseStatus: String? = null,
    val micStatus: String? = null,
    val poll: CreatedPollData? = null,
    val pollResults: PollResultDataHMS? = null,
    val pollSubmitted: List<Any>? = null,
    val videoStatus: String? = null,
    val isHandraiseEnable: String? = null,
    val imageUrl: String? = null,
    val platform: String = "android"
)
