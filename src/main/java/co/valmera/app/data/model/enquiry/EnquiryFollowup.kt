package co.valmera.app.data.model.enquiry

import android.content.Context
import co.valmera.app.R

/** A kind of follow-up: the value the backend sends and the label shown for it. */
class EnquiryFollowup(val value: String, val name: String) {

    companion object {
        /** The follow-up kind with this value (any case), or null for one the app does not know. */
        @JvmStatic
        fun valueOfFollowupValue(value: String?, context: Context): EnquiryFollowup? {
            val label = when (value?.lowercase()) {
                "call" -> R.string.enquiry_followup_call
                "demo" -> R.string.enquiry_followup_demo
                "counselling" -> R.string.enquiry_followup_counselling
                else -> return null
            }
            return EnquiryFollowup(value!!.lowercase(), context.getString(label))
        }
    }
}
