package co.valmera.app.ui.common.offline.download

import android.os.Bundle
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import java.io.File

/** The downloads kept on this device (the files under the app's "downloads" folder), newest first. */
class OfflineDownloadActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.shell_downloads_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val files = File(filesDir, DOWNLOADS_DIR).walkTopDown().filter { it.isFile }
            .sortedByDescending { it.lastModified() }.toList()
        val rows = files.map { file ->
            mapOf(
                NAME to file.name,
                DETAILS to getString(
                    R.string.shell_download_details, Formatter.formatShortFileSize(this, file.length()),
                    DateUtils.getRelativeTimeSpanString(file.lastModified())
                )
            )
        }
        findViewById<ListView>(R.id.lv_shell_list).adapter = SimpleAdapter(
            this, rows, android.R.layout.simple_list_item_2, arrayOf(NAME, DETAILS),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        findViewById<TextView>(R.id.tv_shell_list_empty).apply {
            setText(R.string.shell_downloads_empty)
            visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /** The folder under the app's files dir that downloads are saved to. */
        const val DOWNLOADS_DIR = "downloads"
        private const val NAME = "name"
        private const val DETAILS = "details"
    }
}
