package co.valmera.app.ui.common.videostore.courseListing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.store.courses.StoreCourseAdapter
import co.valmera.app.ui.common.videostore.StoreApi
import co.valmera.app.ui.common.videostore.categoryListing.CategoryListingActivity
import co.valmera.app.ui.common.videostore.genericfilters.allfilters.AllFiltersActivity
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The store's category list, course list and filter options, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreListingTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() = support.close()

    private fun signIn(mobile: String) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    private fun list(activity: Activity, id: Int): RecyclerView = activity.findViewById(id)

    private fun count(activity: Activity, id: Int) = list(activity, id).adapter?.itemCount ?: -1

    /** The course list as a category's link opens it: a tab category and the link's query. */
    private fun openCourses(tabCategoryId: String, query: String): CourseListingActivity {
        val intent = Intent(app, CourseListingActivity::class.java)
            .putExtra("PARAM_TAB_CATEGORY_ID", tabCategoryId)
            .putExtra("PARAM_QUERY_PARAM", query)
        return support.launch(intent)
    }

    private fun courseNames(screen: CourseListingActivity): List<String> =
        (list(screen, R.id.rvCourses).adapter as StoreCourseAdapter).courses.map { it.name }

    @Test
    fun categoriesUnderAParentAreListedAndFilteredAsTyped() {
        signIn(STUDENT)
        val screen = support.launch<CategoryListingActivity>(CategoryListingActivity.createIntent(app, 1, null))
        support.waitUntil("the categories") { count(screen, R.id.rv_categories) == 3 }

        screen.findViewById<EditText>(R.id.et_search).setText("sci")
        support.waitUntil("the filtered categories") { count(screen, R.id.rv_categories) == 1 }
        val row = list(screen, R.id.rv_categories)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_no_data).visibility)

        screen.findViewById<EditText>(R.id.et_search).setText("")
        support.waitUntil("all categories again") { count(screen, R.id.rv_categories) == 3 }
        assertTrue(row.adapter!!.itemCount == 3)
    }

    @Test
    fun categoryListingWithoutAParentCloses() {
        signIn(STUDENT)
        val screen = support.launch<CategoryListingActivity>(Intent(app, CategoryListingActivity::class.java))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun studentFindsACourseBySearchAmongThree() {
        signIn(STUDENT)
        val screen = openCourses("", "")
        support.waitUntil("the courses") { count(screen, R.id.rvCourses) == 3 }
        assertEquals("3 courses", screen.findViewById<TextView>(R.id.tv_course_count).text.toString())

        screen.findViewById<EditText>(R.id.et_search).setText("science crash")
        support.waitUntil("the course searched for") { count(screen, R.id.rvCourses) == 1 }
        assertEquals(listOf("Class 10 Science Crash Course"), courseNames(screen))
        assertEquals("1 courses", screen.findViewById<TextView>(R.id.tv_course_count).text.toString())
    }

    @Test
    fun aCategoryLinkListsItsCoursesUnderItsNameAndChipsNarrowThem() {
        signIn(STUDENT)
        val screen = openCourses("1", "tabCategoryId=1")
        support.waitUntil("the school courses") { count(screen, R.id.rvCourses) == 3 }
        support.waitUntil("the sub-category chips") { count(screen, R.id.rvCategories) == 3 }
        assertEquals("School", screen.supportActionBar?.title)

        // Tapping the "Maths" chip lists its one course.
        val chips = list(screen, R.id.rvCategories)
        support.waitUntil("the chips laid out") { chips.childCount == 3 }
        chips.getChildAt(0).performClick()
        support.waitUntil("the maths course") { count(screen, R.id.rvCourses) == 1 }
        assertEquals(listOf("Class 10 Maths Complete Course"), courseNames(screen))
    }

    @Test
    fun aPurchasedCourseIsMarkedForItsBuyer() {
        signIn(STUDENT)
        val page = dataManager.api(StoreApi::class.java).courses(dataManager.bearer(), 1, 20, mapOf("search" to "maths"))
            .subscribeOn(Schedulers.io()).blockingGet().courseList
        val maths: CourseBaseModel = page.courses.first { it.name == "Class 10 Maths Complete Course" }
        assertEquals(1, maths.isPurchased)
        assertEquals(299900f, maths.totalPayableAmount)
        assertEquals(499900f, maths.price)
    }

    @Test
    fun aPriceRangeUpsideDownIsRefused() {
        signIn(STUDENT)
        val error = runCatching {
            dataManager.api(StoreApi::class.java).courses(dataManager.bearer(), 1, 20, mapOf("price" to "[5000,100]"))
                .subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        assertEquals("The lowest price is above the highest", RetrofitException.from(error!!).errorMessage)
    }

    @Test
    fun aLinkOpenedWhileLoggedOutGoesToLogin() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/courses?tabCategoryId=1"))
            .setClass(app, CourseListingActivity::class.java)
        val screen = support.launch<CourseListingActivity>(intent)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginLandingActivity::class.java.name, next.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun filterOptionsAreChosenSearchedAndReturned() {
        signIn(TUTOR)
        val intent = Intent(app, AllFiltersActivity::class.java)
            .putExtra("EXTRA_TYPE_ID", 1)
            .putExtra("EXTRA_TITLE", "Category")
            .putExtra("EXTRA_TYPE", "check")
            .putExtra("POSITION", 0)
        val screen = support.launch<AllFiltersActivity>(intent)
        val options = list(screen, R.id.rvAllFilters)
        support.waitUntil("the options") { options.adapter?.itemCount == 5 && options.childCount == 5 }
        (options.getChildAt(0) as CheckBox).performClick()
        (options.getChildAt(1) as CheckBox).performClick()

        screen.findViewById<EditText>(R.id.et_search).setText("hin")
        support.waitUntil("the options searched for") { options.adapter?.itemCount == 1 }

        screen.findViewById<View>(R.id.btn_done).performClick()
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        @Suppress("UNCHECKED_CAST")
        val chosen = result.getSerializableExtra("SELECTED_IDS") as HashMap<Int, NameId>
        assertEquals(setOf("Maths", "Science"), chosen.values.map { it.name }.toSet())
        assertEquals(0, result.getIntExtra("POSITION", -1))
    }

    @Test
    fun anUnknownFilterTypeIsRefused() {
        signIn(TUTOR)
        val error = runCatching {
            dataManager.api(StoreApi::class.java).filterOptions(dataManager.bearer(), 9, 1, null)
                .subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        assertEquals("No such filter", RetrofitException.from(error!!).errorMessage)
    }

    companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
    }
}
