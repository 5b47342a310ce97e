/*
 * Tests the poster editor reached from the home screen's marketing material. The first test signs
 * in through the screens, opens a poster and edits it in its bottom sheet. It checks that a save
 * with a missing or malformed phone number is refused and leaves the poster unchanged, and that a
 * valid save updates it. The second test calls the sheet's phone normalisation directly.
 */
package co.valmera.app.ui.tutor.grow

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.tutor.grow.common.MarketingCollateralActivity
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import co.valmera.app.ui.tutor.grow.sheets.EditPosterBottomSheet
import co.valmera.app.ui.tutor.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditPosterActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
    }

    @After
    fun tearDown() = support.close()

    private fun text(screen: EditPosterActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Clicking the edit row shows the sheet; it is waited for until it has a view, since the
     * fragment is added asynchronously.
     */
    private fun openEditor(screen: EditPosterActivity): EditPosterBottomSheet {
        screen.findViewById<View>(R.id.ll_edit).performClick()
        support.waitUntil("the poster editor") {
            (screen.supportFragmentManager.findFragmentByTag("EditPosterBottomSheet") as? DialogFragment)?.view != null
        }
        return screen.supportFragmentManager.findFragmentByTag("EditPosterBottomSheet") as EditPosterBottomSheet
    }

    @Test
    fun personalisesAPosterFromTheMarketingItemAndRefusesOneWithoutAPhoneNumber() {
        val home = support.logIn(GrowTestSupport.TUTOR, HomeActivity::class.java)
        // The toolbar's first item is the marketing material.
        val toolbarItems = home.findViewById<ViewGroup>(R.id.toolbar_container)
        support.waitUntil("the toolbar items") { toolbarItems.childCount >= 1 }
        // The first toolbar item's image opens the marketing material; the wait ensures the
        // toolbar has been filled.
        toolbarItems.getChildAt(0).findViewById<View>(R.id.toolbar_image).performClick()
        val grow = support.launch<MarketingCollateralActivity>(support.nextStarted(home, "the marketing material"))
        support.tapRow(grow, R.id.rv_home_tab_list, "Admissions open")
        val intent = support.nextStarted(grow, "the poster")
        assertEquals(EditPosterActivity::class.java.name, intent.component!!.className)
        val screen = support.launch<EditPosterActivity>(intent)
        assertEquals("Admissions open", text(screen, R.id.tv_heading_with_tips))
        // Before any edit, the poster shows the signed-in tutor's number.
        assertEquals(GrowTestSupport.TUTOR, text(screen, R.id.tv_whatsapp))

        val sheet = openEditor(screen)
        val view = sheet.requireView()
        view.findViewById<EditText>(R.id.et_poster_org_name).setText("Asha's Classes")
        val phone = view.findViewById<EditText>(R.id.et_poster_phone)
        phone.setText("")
        view.findViewById<View>(R.id.btn_poster_save).performClick()
        // An empty phone is refused with a field error; the poster keeps its number and the sheet
        // stays open.
        support.waitUntil("the refusal") { phone.error != null }
        assertEquals(GrowTestSupport.TUTOR, text(screen, R.id.tv_whatsapp))
        assertTrue(sheet.isAdded)

        phone.setText("12345")
        view.findViewById<View>(R.id.btn_poster_save).performClick()
        // Five digits are too few; this error is checked without waiting, so it is set by the
        // click itself.
        assertEquals(screen.getString(R.string.grow_phone_invalid), phone.error.toString())

        phone.setText("+91 98765 00000")
        view.findViewById<View>(R.id.btn_poster_save).performClick()
        // The country code and spaces are dropped before the number is shown on the poster.
        support.waitUntil("the personalised poster") { text(screen, R.id.tv_whatsapp) == "9876500000" }
        assertEquals("Asha's Classes", text(screen, R.id.tv_orgName))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_whatsapp).visibility)
    }

    @Test
    fun phoneNumbersAreReadAsTenDigits() {
        // Both the +91 prefix and a leading 0 are removed, and separators are ignored, leaving ten
        // digits.
        assertEquals("9876500000", EditPosterBottomSheet.normalisePhone("+91 98765-00000"))
        assertEquals("9876500000", EditPosterBottomSheet.normalisePhone("09876500000"))
        // Too few digits give null rather than a partial number.
        assertNull(EditPosterBottomSheet.normalisePhone("98765"))
        assertNotNull(EditPosterBottomSheet.normalisePhone("9876500000"))
    }
}
