/*
 * Gson target for the follow-up list response: its data array becomes activities, which stays
 * empty when the key is absent.
 */
package co.valmera.app.ui.tutor.enquiry.details

import co.valmera.app.data.model.enquiry.EnquiryActivity
import com.google.gson.annotations.SerializedName

/** An enquiry's follow-ups (v1/enquiries/activities). */
class EnquiryActivitiesModel {
    @SerializedName("data")
    var activities: ArrayList<EnquiryActivity> = ArrayList()
}
