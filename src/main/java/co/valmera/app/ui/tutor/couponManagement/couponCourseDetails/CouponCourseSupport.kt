package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import androidx.annotation.StringRes
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.rx.RxBus
import co.valmera.app.ui.base.BaseActivity

// Members step 3 calls on shared classes that do not have them yet (see the report).

fun BaseActivity.showMessage(@StringRes message: Int) = showMessage(getString(message))

/** The signed-in tutor's id ("" when nobody is signed in). */
val DataManager.tutorId: String get() = userId.orEmpty()

/** The app's event bus. */
val ValmeraApplication.rxBus: RxBus get() = RxBus.instance
