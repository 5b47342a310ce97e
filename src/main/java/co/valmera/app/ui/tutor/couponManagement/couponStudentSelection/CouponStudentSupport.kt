package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import co.valmera.app.data.DataManager

// A member step 4 calls on DataManager, which does not have it yet (see the report).

/** The signed-in tutor's id ("" when nobody is signed in). */
fun DataManager.getTutorId(): String = userId.orEmpty()
