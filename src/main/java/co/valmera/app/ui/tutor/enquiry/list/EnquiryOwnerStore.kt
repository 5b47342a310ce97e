package co.valmera.app.ui.tutor.enquiry.list

import android.content.Context
import javax.inject.Inject

/**
 * The tutor whose enquiries each user viewed last (the user, or a tutor they are caretaker for):
 * the list opens on that tutor again, and new enquiries go to that tutor's list.
 */
class EnquiryOwnerStore @Inject constructor(context: Context) {

    private val prefs = context.getSharedPreferences("enquiry_owner", Context.MODE_PRIVATE)

    /** -1 when the user has not picked one. */
    fun get(userId: String?): Int = prefs.getInt(key(userId), -1)

    fun set(userId: String?, tutorId: Int) {
        prefs.edit().putInt(key(userId), tutorId).apply()
    }

    private fun key(userId: String?) = "current_tutor_" + userId.orEmpty()
}
