/*
 * Checks the search in the course picker that the live-class form opens. The picker is reached as
 * a user would reach it: the form is launched for course 501, its course row is tapped, and the
 * intent it started is launched as the picker. names() reads the adapter's current course list
 * instead of laid-out rows, so no manual layout is needed.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.live.courses.CourseListLiveAdapter
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CourseListLiveActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        val dataManager = app.appComponent.dataManager()
        // Signs in with the code the server last issued for the number, before any screen opens.
        dataManager.requestOtp("9876543210", false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /** The picker as the go-live form of course 501 opens it, once its courses show. */
    private fun openPicker(): CourseListLiveActivity {
        val form = support.launch<AgoraLiveClassesActivity>(
            AgoraLiveClassesActivity.createCourseIntent(app, "3", "501", 1, "Class 10 Maths Complete Course", null, "test"))
        // Waiting for the seat count means the form has its course before the picker is opened
        // from it.
        support.waitUntil("the form") { form.findViewById<TextView>(R.id.tvStudentCount).text.contains("40") }
        form.findViewById<View>(R.id.llCourseList).performClick()
        val picker = support.launch<CourseListLiveActivity>(support.nextStarted(form, "the course picker"))
        support.waitUntil("the courses") { names(picker).size >= 2 }
        return picker
    }

    private fun names(picker: Activity): List<String?> =
        (picker.findViewById<RecyclerView>(R.id.rv_course_list).adapter as CourseListLiveAdapter).getCourses().map { it.name }

    @Test
    fun searchNarrowsTheCourseList() {
        val picker = openPicker()
        // Five courses show before any search, with the form's own course first.
        assertEquals(5, names(picker).size)
        assertEquals("Class 10 Maths Complete Course", names(picker).first())

        // The query is set without submitting and is lower case while the names contain "Maths",
        // so matching ignores case.
        picker.findViewById<SearchView>(R.id.search_view).setQuery("maths", false)
        // Filtering can finish after setQuery returns, hence the polling.
        support.waitUntil("the search") { names(picker).size == 3 }
        assertTrue(names(picker).all { it!!.contains("Maths") })

        picker.findViewById<SearchView>(R.id.search_view).setQuery("physics", false)
        // A query no course matches leaves the list empty.
        support.waitUntil("the second search") { names(picker).isEmpty() }
    }
}
