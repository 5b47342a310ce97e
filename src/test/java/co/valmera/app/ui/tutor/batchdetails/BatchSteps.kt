package co.valmera.app.ui.tutor.batchdetails

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.shared.batch.list.BatchesFragment
import co.valmera.app.ui.tutor.home.HomeActivity
import org.robolectric.fakes.RoboMenu

/** The tutor's taps from the launcher to his home's Batches tab, one of his batches, and the screens of its menu. */
object BatchSteps {

    const val TUTOR = "9876543210"

    /** Signs the tutor in from the launcher and taps the home's Batches tab. */
    fun batchesTab(app: AppTestSupport): HomeActivity {
        val home = app.logIn(TUTOR, HomeActivity::class.java)
        app.tapTab(home, "Batches")
        return home
    }

    /** The Batches tab's row of the batch of this name, once the list (laid out) shows it. */
    fun batchRow(app: AppTestSupport, home: HomeActivity, name: String): View {
        var row: View? = null
        app.waitUntil("the batch $name on the home") {
            val list = home.supportFragmentManager.fragments.filterIsInstance<BatchesFragment>().firstOrNull()
                ?.view?.findViewById<RecyclerView>(R.id.rv_home_list) ?: return@waitUntil false
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 4000)
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tv_home_row_title).text.toString() == name }
            row != null
        }
        return row!!
    }

    /** From the launcher to the details of the tutor's batch of this name. */
    fun openBatch(app: AppTestSupport, name: String): BatchDetailsActivity {
        val home = batchesTab(app)
        batchRow(app, home, name).performClick()
        val details = app.launch<BatchDetailsActivity>(app.nextStarted(home, "the batch's details"))
        app.waitUntil("the batch's details") { details.title == name }
        return details
    }

    /** Taps the screen's menu item of this title and opens the screen it starts. */
    fun <T : Activity> tapMenu(app: AppTestSupport, screen: Activity, title: String): T {
        val menu = RoboMenu(screen)
        screen.onCreateOptionsMenu(menu)
        screen.onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title })
        return app.launch(app.nextStarted(screen, title))
    }
}
