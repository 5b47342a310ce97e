package co.valmera.app.ui.tutor.grow

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import co.valmera.app.ui.tutor.grow.sheets.EditPosterBottomSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditPosterActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var grow: GrowTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        grow = GrowTestSupport(support)
        grow.signIn()
    }

    @After
    fun tearDown() = support.close()

    private fun poster() = PosterItemModel().apply {
        id = 701
        type = "TEMP_WITHOUT_LOGO"
        heading = "Admissions open"
        title1 = "Classes 8 to 12"
        title2 = "Small batches"
        bgImage = "http://127.0.0.1/posters/admissions.png"
    }

    private fun text(screen: EditPosterActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun openEditor(screen: EditPosterActivity): EditPosterBottomSheet {
        screen.findViewById<View>(R.id.ll_edit).performClick()
        support.waitUntil("the poster editor") {
            (screen.supportFragmentManager.findFragmentByTag("EditPosterBottomSheet") as? DialogFragment)?.view != null
        }
        return screen.supportFragmentManager.findFragmentByTag("EditPosterBottomSheet") as EditPosterBottomSheet
    }

    @Test
    fun personalisesAPosterAndRefusesOneWithoutAPhoneNumber() {
        val screen = support.launch<EditPosterActivity>(EditPosterActivity.newIntent(RuntimeEnvironment.getApplication(), poster()))
        assertEquals("Admissions open", text(screen, R.id.tv_heading_without_logo))
        assertEquals(GrowTestSupport.TUTOR, text(screen, R.id.tv_whatsapp_without_logo))

        val sheet = openEditor(screen)
        val view = sheet.requireView()
        view.findViewById<EditText>(R.id.et_poster_org_name).setText("Asha's Classes")
        val phone = view.findViewById<EditText>(R.id.et_poster_phone)
        phone.setText("")
        view.findViewById<View>(R.id.btn_poster_save).performClick()
        support.waitUntil("the refusal") { phone.error != null }
        assertEquals(GrowTestSupport.TUTOR, text(screen, R.id.tv_whatsapp_without_logo))
        assertTrue(sheet.isAdded)

        phone.setText("12345")
        view.findViewById<View>(R.id.btn_poster_save).performClick()
        assertEquals(screen.getString(R.string.grow_phone_invalid), phone.error.toString())

        phone.setText("+91 98765 00000")
        view.findViewById<View>(R.id.btn_poster_save).performClick()
        support.waitUntil("the personalised poster") { text(screen, R.id.tv_whatsapp_without_logo) == "9876500000" }
        assertEquals("Asha's Classes", text(screen, R.id.tv_orgName_without_logo))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_whatsapp_without_logo).visibility)
    }

    @Test
    fun phoneNumbersAreReadAsTenDigits() {
        assertEquals("9876500000", EditPosterBottomSheet.normalisePhone("+91 98765-00000"))
        assertEquals("9876500000", EditPosterBottomSheet.normalisePhone("09876500000"))
        assertNull(EditPosterBottomSheet.normalisePhone("98765"))
        assertNotNull(EditPosterBottomSheet.normalisePhone("9876500000"))
    }
}
