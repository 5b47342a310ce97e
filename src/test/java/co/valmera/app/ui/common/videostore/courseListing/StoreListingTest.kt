/*
 * Tests the store's listing screens: categories under a parent, the course list as a home card, a
 * category link or the tutor's drawer opens it, and the filter sheet with its See all screen. Some
 * tests sign in through DataManager and launch a screen by intent; others log in with
 * AppTestSupport and follow the home's rows, launching each started intent in turn. A few call
 * StoreApi directly to check what the server returns or refuses, reading its message with
 * RetrofitException.from. The filter tests share openFilterSheet, find the sheet by its fragment
 * tag and search its views by text.
 */
package co.valmera.app.ui.common.videostore.courseListing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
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
import co.valmera.app.ui.common.filters.generic.FilterBottomSheet
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.store.courses.StoreCourseAdapter
import co.valmera.app.ui.common.videostore.StoreApi
import co.valmera.app.ui.common.videostore.categoryListing.CategoryListingActivity
import co.valmera.app.ui.common.videostore.genericfilters.allfilters.AllFiltersActivity
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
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

    /**
     * Gives -1 while no adapter is attached, so no wait for a count, not even zero, can pass
     * before the list is set up.
     */
    private fun count(activity: Activity, id: Int) = list(activity, id).adapter?.itemCount ?: -1

    /** The course list as a category's link opens it: a tab category and the link's query. */
    private fun openCourses(tabCategoryId: String, query: String): CourseListingActivity {
        val intent = Intent(app, CourseListingActivity::class.java)
            .putExtra("PARAM_TAB_CATEGORY_ID", tabCategoryId)
            .putExtra("PARAM_QUERY_PARAM", query)
        return support.launch(intent)
    }

    /**
     * Reads the adapter's courses rather than the rows, so the result follows filtering even
     * before layout.
     */
    private fun courseNames(screen: CourseListingActivity): List<String> =
        (list(screen, R.id.rvCourses).adapter as StoreCourseAdapter).courses.map { it.name }

    @Test
    fun categoriesUnderAParentAreListedAndFilteredAsTyped() {
        signIn(STUDENT)
        // Parent id 1 with no second argument lists the three categories under it.
        val screen = support.launch<CategoryListingActivity>(CategoryListingActivity.createIntent(app, 1, null))
        support.waitUntil("the categories") { count(screen, R.id.rv_categories) == 3 }

        // The list filters as the text changes, with no button to press; "sci" leaves one
        // category.
        screen.findViewById<EditText>(R.id.et_search).setText("sci")
        support.waitUntil("the filtered categories") { count(screen, R.id.rv_categories) == 1 }
        val row = list(screen, R.id.rv_categories)
        // With one match, the empty-state view stays hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_no_data).visibility)

        screen.findViewById<EditText>(R.id.et_search).setText("")
        support.waitUntil("all categories again") { count(screen, R.id.rv_categories) == 3 }
        // The same list view holds all three again, so filtering changes the adapter's items, not
        // the view.
        assertTrue(row.adapter!!.itemCount == 3)
    }

    @Test
    fun categoryListingWithoutAParentCloses() {
        signIn(STUDENT)
        // Without the parent id that createIntent adds, the screen finishes at once.
        val screen = support.launch<CategoryListingActivity>(Intent(app, CategoryListingActivity::class.java))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aHomeCardOpensTheStoreWhereACourseIsFoundBySearchAmongThree() {
        val home = support.logIn(PARENT, ParentHomeActivity::class.java)
        // For a parent, this home card opens the store's course list rather than a course's page.
        support.tapRow(home, R.id.rv_home_tab_list, "Board Exam Bundle: Maths and Science")
        val screen = support.launch<CourseListingActivity>(support.nextStarted(home, "the store"))
        support.waitUntil("the courses") { count(screen, R.id.rvCourses) == 3 }
        // The count label follows the number listed: three at first, one after the search.
        assertEquals("3 courses", screen.findViewById<TextView>(R.id.tv_course_count).text.toString())

        // The search matches words within a name, so "science crash" finds only the Science Crash
        // Course.
        screen.findViewById<EditText>(R.id.et_search).setText("science crash")
        support.waitUntil("the course searched for") { count(screen, R.id.rvCourses) == 1 }
        assertEquals(listOf("Class 10 Science Crash Course"), courseNames(screen))
        assertEquals("1 courses", screen.findViewById<TextView>(R.id.tv_course_count).text.toString())
    }

    @Test
    fun aCategoryLinkListsItsCoursesUnderItsNameAndChipsNarrowThem() {
        signIn(STUDENT)
        // Category 1 is both the tab and the link's query; the list titles itself with the
        // category's name, School, and shows three sub-category chips.
        val screen = openCourses("1", "tabCategoryId=1")
        support.waitUntil("the school courses") { count(screen, R.id.rvCourses) == 3 }
        support.waitUntil("the sub-category chips") { count(screen, R.id.rvCategories) == 3 }
        assertEquals("School", screen.supportActionBar?.title)

        // Tapping the "Maths" chip lists its one course.
        val chips = list(screen, R.id.rvCategories)
        // A chip can be clicked only once its view is laid out, so the wait is on childCount
        // rather than the adapter.
        support.waitUntil("the chips laid out") { chips.childCount == 3 }
        // The first chip is Maths, and tapping it leaves that category's one course.
        chips.getChildAt(0).performClick()
        support.waitUntil("the maths course") { count(screen, R.id.rvCourses) == 1 }
        assertEquals(listOf("Class 10 Maths Complete Course"), courseNames(screen))
    }

    @Test
    fun aPurchasedCourseIsMarkedForItsBuyer() {
        signIn(STUDENT)
        // Page 1, up to 20 courses, searched for maths; the course comes back marked as purchased
        // for this student, with an amount to pay below its listed price.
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
            // A range sent as [lowest,highest] with the lowest above the highest is rejected with
            // a message rather than answered with no courses.
            dataManager.api(StoreApi::class.java).courses(dataManager.bearer(), 1, 20, mapOf("price" to "[5000,100]"))
                .subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        assertEquals("The lowest price is above the highest", RetrofitException.from(error!!).errorMessage)
    }

    @Test
    fun aLinkOpenedWhileLoggedOutGoesToLogin() {
        // No one is signed in, since setUp does not sign in; the screen opened by the link sends
        // the user to LoginLandingActivity and finishes.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/courses?tabCategoryId=1"))
            .setClass(app, CourseListingActivity::class.java)
        val screen = support.launch<CourseListingActivity>(intent)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginLandingActivity::class.java.name, next.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun allOptionsOfAFilterAreChosenSearchedAndNarrowTheStore() {
        val store = openFilterSheet()
        // See all opens AllFiltersActivity for the sheet's options, and its five options all show
        // as rows.
        tap(sheet(store)!!.requireView(), "See all")
        val request = support.nextStarted(store, "all the category options")
        assertEquals(AllFiltersActivity::class.java.name, request.component!!.className)
        val screen = support.launch<AllFiltersActivity>(request)
        val options = list(screen, R.id.rvAllFilters)
        support.waitUntil("the options") { options.adapter?.itemCount == 5 && options.childCount == 5 }
        (options.getChildAt(0) as CheckBox).performClick()
        (options.getChildAt(1) as CheckBox).performClick()

        // Maths and Science, ticked above, stay chosen even though the search for "hin" hides
        // them, so the result carries both.
        screen.findViewById<EditText>(R.id.et_search).setText("hin")
        support.waitUntil("the options searched for") { options.adapter?.itemCount == 1 }

        // Done returns RESULT_OK and the chosen options as a map of id to NameId under
        // SELECTED_IDS.
        screen.findViewById<View>(R.id.btn_done).performClick()
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        @Suppress("UNCHECKED_CAST")
        val chosen = result.getSerializableExtra("SELECTED_IDS") as HashMap<Int, NameId>
        assertEquals(setOf("Maths", "Science"), chosen.values.map { it.name }.toSet())

        // Back on the sheet, the two are ticked, and applying them narrows the store.
        shadowOf(store).receiveResult(request, Activity.RESULT_OK, result)
        // Once the result is handed back, the sheet shows both ticked; the button labelled with
        // the platform's OK string applies them, and the store lists only their courses.
        support.waitUntil("the sheet with the choice") { ticked(sheet(store)!!.requireView()) == listOf("Maths", "Science") }
        tap(sheet(store)!!.requireView(), app.getString(android.R.string.ok))
        support.waitUntil("the courses of the two") { courseNames(store).toSet() == setOf("Class 10 Maths Complete Course", "Class 10 Science Crash Course") }
    }

    @Test
    fun optionsTickedInTheSheetClosedWithoutApplyAreNotKept() {
        val store = openFilterSheet()
        // Ticking an option in the sheet only marks it there; dismissing the sheet without OK must
        // drop it.
        tap(sheet(store)!!.requireView(), "Maths")
        assertEquals(listOf("Maths"), ticked(sheet(store)!!.requireView()))
        sheet(store)!!.dismiss()
        support.waitUntil("the sheet closed") { sheet(store) == null }

        // After the dismissal the store's filters hold no selection, and the sheet opened again
        // shows nothing ticked.
        assertTrue(store.filters.all { it.selectedItems.isEmpty() })
        store.findViewById<View>(R.id.iv_filter).performClick()
        support.waitUntil("the filter sheet again") { sheet(store)?.view != null }
        assertEquals(emptyList<String>(), ticked(sheet(store)!!.requireView()))
    }

    /** The tutor's store from the home's drawer, with its filter sheet open. */
    private fun openFilterSheet(): CourseListingActivity {
        // The tutor logs in through AppTestSupport and reaches the store from the home drawer's
        // "Course store" row.
        val home = support.logIn(TUTOR, HomeActivity::class.java)
        support.tapRow(home, R.id.drawer_recycler_view, "Course store")
        val store = support.launch<CourseListingActivity>(support.nextStarted(home, "the store"))
        // The filter icon is tapped only after the courses and their filters have loaded, so the
        // sheet opens with its options.
        support.waitUntil("the courses and their filters") { count(store, R.id.rvCourses) == 3 && store.filters.isNotEmpty() }
        store.findViewById<View>(R.id.iv_filter).performClick()
        // The sheet's view must exist before the tests search it through requireView.
        support.waitUntil("the filter sheet") { sheet(store)?.view != null }
        return store
    }

    /**
     * Null when no fragment carries the tag or it is not a FilterBottomSheet; the dismissal test
     * relies on that to see the sheet closed.
     */
    private fun sheet(store: CourseListingActivity) =
        store.supportFragmentManager.findFragmentByTag("GENERIC_FILTER_BOTTOM_SHEET") as? FilterBottomSheet

    private fun tap(view: View, text: String) {
        // Depth-first search for the first TextView whose text matches exactly; buttons and
        // checkboxes are TextViews too, so options and OK are found the same way, and the !! fails
        // the test when nothing matches.
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
            else if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) } else null
        find(view)!!.performClick()
    }

    /**
     * Texts of the checked checkboxes under the view, in layout order.
     */
    private fun ticked(view: View): List<String> = when (view) {
        is CheckBox -> if (view.isChecked) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { ticked(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun anUnknownFilterTypeIsRefused() {
        signIn(TUTOR)
        val error = runCatching {
            // Filter type 9 is not one the server offers, so it refuses with a message rather than
            // returning empty options.
            dataManager.api(StoreApi::class.java).filterOptions(dataManager.bearer(), 9, 1, null)
                .subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        assertEquals("No such filter", RetrofitException.from(error!!).errorMessage)
    }

    companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
        const val PARENT = "9876543212"
    }
}
