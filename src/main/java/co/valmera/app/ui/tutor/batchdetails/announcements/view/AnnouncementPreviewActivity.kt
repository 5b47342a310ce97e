/*
 * Shows a notice passed as a parcelable under "param_notice_item" and uses its title as the screen
 * title as well.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.view

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity

/** One announcement: its title and message. */
class AnnouncementPreviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_preview)
        // Without that extra the activity finishes, and the rest of onCreate is skipped.
        val notice = intent.getParcelableExtra<NoticeHistoryItem>("param_notice_item") ?: return finish()
        title = notice.title
        findViewById<TextView>(R.id.tv_announcement_title).text = notice.title
        findViewById<TextView>(R.id.tv_announcement_message).text = notice.message
    }
}
