/*
 * Robolectric tests for the tutor's own videos screen, run through AppTestSupport and the
 * GrowTestSupport built on it. Each test signs in, then open() launches the screen and returns it
 * with its RecyclerView. titles() lays the list out before it reads the title of each attached
 * row, so it sees only rows the layout has placed. The tutor test checks paging and a delete
 * against grow.myVideos(), and the student test checks the empty state.
 */
package co.valmera.app.ui.tutor.grow

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.tutor.grow.videos.MyVideosActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyVideosActivityTest {

    /**
     * A new support is made before each test and closed after it; grow wraps it, so it has to be
     * created second.
     */
    private lateinit var support: AppTestSupport
    private lateinit var grow: GrowTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        grow = GrowTestSupport(support)
    }

    @After
    fun tearDown() = support.close()

    private fun open(): Pair<MyVideosActivity, RecyclerView> {
        val screen = support.launch<MyVideosActivity>(Intent(RuntimeEnvironment.getApplication(), MyVideosActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.rv_videos)
        return screen to list
    }

    private fun titles(list: RecyclerView): List<String> {
        // A RecyclerView has no child rows until it is measured and laid out, so layout is forced
        // before any child is read.
        grow.layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_video_title).text.toString() }
    }

    @Test
    fun listsMyVideosPageByPageAndDeletesOne() {
        grow.signIn()
        val (screen, list) = open()
        // The first page holds 10; with all of them on screen the list asks for the next page.
        support.waitUntil("both pages of my videos") {
            // Laying out in each poll keeps the end of the list attached, which is what makes the
            // second page load: 10 on the first page plus 2 on the next gives 12.
            grow.layOut(list)
            list.adapter?.itemCount == 12
        }
        // The screen's order has to match the server's list exactly, not just hold the same
        // titles.
        assertEquals(grow.myVideos().map { it.videoTitle }, titles(list))
        assertEquals("Toppers talk", titles(list).first())

        // The delete goes through a confirmation dialog, and confirmDialog accepts it; the list
        // then drops from 12 to 11.
        list.getChildAt(0).findViewById<View>(R.id.btn_video_delete).performClick()
        grow.confirmDialog()

        support.waitUntil("the list without the deleted video") {
            titles(list).size == 11
        }
        assertFalse(titles(list).contains("Toppers talk"))
        // The server's list is checked by id as well, so the delete has to reach the server and
        // not just the adapter.
        assertFalse(grow.myVideos().any { it.videoId == "v112" })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layout_empty_view).visibility)
    }

    @Test
    fun aStudentHasNoVideosToList() {
        grow.signIn(GrowTestSupport.STUDENT)
        val (screen, list) = open()
        // A student gets the empty view, with the list hidden and holding no items.
        support.waitUntil("the empty state") { screen.findViewById<View>(R.id.layout_empty_view).visibility == View.VISIBLE }
        assertEquals(0, list.adapter?.itemCount)
        assertEquals(View.GONE, list.visibility)
    }
}
