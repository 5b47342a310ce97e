/*
 * Two view model streams fill one list. notificationsLiveData holds the received notifications.
 * Each of its successes replaces the adapter's contents with the data it carries, and scrolling to
 * the end asks for more. For tutors, scheduledLiveData holds their own notifications not yet sent,
 * shown as header rows. A click tells the two kinds apart by the item type at that position. Each
 * stream is loaded only when it has no value yet, so a recreated screen shows what the view model
 * already holds. A saved edit reloads only the scheduled rows.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.homeshell.NotificationItem
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.StringUtils

/**
 * The user's notifications, newest first; unread ones in bold, and opening the panel marks them seen.
 * A tap on one with a link opens its screen. A tutor's own notifications that have not gone out yet
 * come first; a tap opens one in the composer to be edited.
 */
class NotificationPanelActivity : BaseActivity() {

    private lateinit var viewModel: NotificationPanelViewModel
    private lateinit var adapter: NotificationAdapter
    private lateinit var progress: ProgressBar
    private lateinit var emptyView: TextView
    /** The rows of the tutor's notifications still to go out, above the received ones. */
    private var scheduledRows: List<View> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.shell_notifications_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[NotificationPanelViewModel::class.java]
        progress = findViewById(R.id.pb_shell_list)
        emptyView = findViewById(R.id.tv_shell_list_empty)
        emptyView.setText(R.string.shell_notifications_empty)
        // A tutor sends notifications from here.
        if (baseApplication.appComponent.dataManager().userType == "TUTOR") findViewById<View>(R.id.btn_shell_list_action).apply {
            visibility = View.VISIBLE
            (this as TextView).setText(R.string.notification_compose)
            setOnClickListener { startActivity(android.content.Intent(context, co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity::class.java)) }
        }
        adapter = NotificationAdapter(this)
        val list = findViewById<ListView>(R.id.lv_shell_list)
        list.adapter = adapter
        // A header row's item is the NotificationData given to addHeaderView, while ordinary rows
        // give the adapter's NotificationItem. A received notification with no deeplink does
        // nothing when tapped.
        list.setOnItemClickListener { parent, _, position, _ ->
            when (val item = parent.getItemAtPosition(position)) {
                is NotificationData -> startActivityForResult(
                    Intent(this, CreateNotificationsActivity::class.java).putExtra("PARAM_NOTIFICATION_DATA", item), REQUEST_EDIT
                )
                is NotificationItem -> item.deeplink?.let { DeepLinkHandler.openDeeplink(this, it) }
            }
        }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // Fires when the last visible row reaches the end. For example, first 10 plus
                // visible 8 equals total 18, so it loads. total > 0 keeps an empty list from
                // loading. The total counts header rows too, and canLoadMore is the only guard
                // against repeat calls while scrolling.
                if (total > 0 && first + visible >= total && viewModel.canLoadMore()) viewModel.loadMore()
            }
        })
        viewModel.notificationsLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    adapter.clear()
                    // The adapter is emptied and refilled each time, so the list shows exactly the
                    // latest value's data and not an appended copy.
                    adapter.addAll(resource.data.orEmpty())
                    // Only received rows count here, so a tutor with scheduled headers but nothing
                    // received still sees the empty message.
                    emptyView.visibility = if (adapter.isEmpty) View.VISIBLE else View.GONE
                }
                ResourceStatus.ERROR -> showToast(
                    (resource.error as? RetrofitException)?.errorMessage ?: getString(R.string.shell_something_went_wrong)
                )
                else -> {}
            }
        }
        // Only when the stream has never had a value, so a screen rebuilt around the same view
        // model does not fetch the first page again.
        if (viewModel.notificationsLiveData.value == null) viewModel.loadMore()
        if (baseApplication.appComponent.dataManager().userType == "TUTOR") {
            viewModel.scheduledLiveData.observe(this) { resource ->
                when (resource.status) {
                    ResourceStatus.SUCCESS -> showScheduled(list, resource.data.orEmpty())
                    ResourceStatus.ERROR -> showToast(
                        (resource.error as? RetrofitException)?.errorMessage ?: getString(R.string.shell_something_went_wrong)
                    )
                    else -> {}
                }
            }
            if (viewModel.scheduledLiveData.value == null) viewModel.loadScheduled()
        }
    }

    /** The tutor's notifications still to go out, above the received ones: title, then time and text. */
    private fun showScheduled(list: ListView, scheduled: List<NotificationData>) {
        // The old headers are removed first, so each reload replaces them and does not stack
        // duplicates.
        scheduledRows.forEach { list.removeHeaderView(it) }
        scheduledRows = scheduled.map { item ->
            layoutInflater.inflate(android.R.layout.simple_list_item_2, list, false).apply {
                findViewById<TextView>(android.R.id.text1).text = item.type
                // This parses a UTC timestamp with milliseconds. If it fails to parse, the time
                // part of the line is left empty and the text is still shown.
                val at = StringUtils.parseDate(item.scheduledAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                findViewById<TextView>(android.R.id.text2).text = getString(
                    R.string.notification_scheduled_line, at?.let { co.valmera.app.utils.DateUtils.formatDateTime(it.time) }.orEmpty(), item.message.orEmpty()
                )
                // Passing the item as the header's data is what the click handler reads back, and
                // true makes the header clickable.
                list.addHeaderView(this, item, true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An edit was saved: the list is fetched again.
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) viewModel.loadScheduled()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val REQUEST_EDIT = 1
    }

    /** A notification's title (bold while unread), its text and how long ago it came. */
    private class NotificationAdapter(context: Context) :
        ArrayAdapter<NotificationItem>(context, android.R.layout.simple_list_item_2, android.R.id.text1) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The base view recycles convertView and binds text1 from the item's string form; both
            // text views are then set again here.
            val row = super.getView(position, convertView, parent)
            // A null item leaves the row as the base view bound it.
            val item = getItem(position) ?: return row
            row.findViewById<TextView>(android.R.id.text1).apply {
                text = item.title
                // A null family keeps the default typeface and changes only the style: bold while
                // unseen, normal once seen.
                setTypeface(null, if (item.seen) Typeface.NORMAL else Typeface.BOLD)
            }
            row.findViewById<TextView>(android.R.id.text2).text = context.getString(
                R.string.shell_notification_line, item.body.orEmpty(),
                DateUtils.getRelativeTimeSpanString(item.createdAt)
            )
            return row
        }
    }
}
