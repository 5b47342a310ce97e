/*
 * Rebuilds its rows from the offline store on every resume. It groups the stored items by course
 * name and puts one "all downloads" row ahead of the course rows. A tapped row hands its course
 * name, or none for the "all" row, to OfflineDownloadFilesActivity.
 */
package co.valmera.app.ui.common.offline.download

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.offline.ContentGroup
import co.valmera.app.data.offline.OfflineContentStore
import co.valmera.app.ui.base.BaseActivity

/**
 * The offline downloads on this device: all of them, then each course's, with their counts; a row
 * opens its downloads in OfflineDownloadFilesActivity.
 */
class OfflineDownloadActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.shell_downloads_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** Read again on each return, since the downloads screen may have removed some. */
    override fun onResume() {
        super.onResume()
        val items = OfflineContentStore(this).all()
        // Items whose course name is null count only toward the "all" row, because their null key
        // is dropped here. For example, two items from course X and one with no course give the
        // rows "all 3" and "X 2".
        val groups = items.groupBy { it.courseName }.filterKeys { it != null }
            .map { (name, list) -> ContentGroup(name, list.size) }.sortedBy { it.courseName }
        // The "all" row is left out when there are no items, so rows is empty only then, and that
        // is what shows the empty notice.
        val rows = if (items.isEmpty()) emptyList() else listOf(ContentGroup(null, items.size)) + groups
        findViewById<ListView>(R.id.lv_shell_list).apply {
            adapter = ArrayAdapter(this@OfflineDownloadActivity, android.R.layout.simple_list_item_1, rows.map {
                getString(R.string.offline_group_count, it.courseName ?: getString(R.string.offline_all_downloads), it.count)
            })
            setOnItemClickListener { _, _, position, _ ->
                val intent = Intent(this@OfflineDownloadActivity, OfflineDownloadFilesActivity::class.java)
                // The "all" row has a null course name, so no extra is put and the files screen is
                // opened without a course.
                rows[position].courseName?.let { intent.putExtra(OfflineDownloadFilesActivity.PARAM_COURSE_NAME, it) }
                startActivity(intent)
            }
        }
        findViewById<TextView>(R.id.tv_shell_list_empty).apply {
            setText(R.string.shell_downloads_empty)
            // The notice and the list are both set on every resume, so the notice hides again once
            // a download appears.
            visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
