/*
 * Loads the recipients, shows them as a multiple-choice list and returns the choice. The three
 * fields hold the last answer, and rows() turns them into one list whose positions match the list
 * view's positions. That is why show and done both read rows() and not the raw answer. Earlier
 * picks come in as extras and are checked again. Done sends back the chosen and unchosen batches
 * and courses, flags for "all batches" and "all courses", and the app-downloads row if it was
 * checked.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.NotificationsApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks whom a notification goes to: all app downloads, and any of the tutor's batches and courses,
 * each with the students it reaches. Done returns the picks (and those left out) to the composer.
 */
class NotificationRecipientsActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private var appDownloads: RecipientModel? = null
    private var batches: List<RecipientModel> = emptyList()
    private var courses: List<RecipientModel> = emptyList()
    /**
     * The list's row positions line up with the order of rows(), which is how a checked position
     * is traced back to its recipient.
     */
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.notification_select_recipients)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        list = findViewById(R.id.lv_shell_list)
        // Several rows can be checked at once, and isItemChecked reads them back in done.
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        findViewById<Button>(R.id.btn_shell_list_action).apply {
            setText(R.string.done)
            setOnClickListener { done() }
        }
        val progress = findViewById<ProgressBar>(R.id.pb_shell_list)
        progress.visibility = View.VISIBLE
        val dataManager = baseApplication.appComponent.dataManager()
        disposables.add(
            dataManager.api(NotificationsApi::class.java).recipients(dataManager.bearer())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    progress.visibility = View.GONE
                    // A null data leaves an empty Recipients, so the empty message is shown and
                    // nothing stays blank.
                    show(answer.data ?: NotificationsApi.Recipients())
                }, { error ->
                    progress.visibility = View.GONE
                    showErrorMessage(RetrofitException.from(error).errorMessage)
                })
        )
    }

    /**
     * The order is app downloads first (only if present), then batches, then courses. For example,
     * with app downloads, 2 batches and 1 course, positions 1 and 2 are the batches and position 3
     * is the course.
     */
    private fun rows(): List<RecipientModel> = listOfNotNull(appDownloads) + batches + courses

    private fun show(recipients: NotificationsApi.Recipients) {
        appDownloads = recipients.appDownloads
        batches = recipients.batches.orEmpty()
        courses = recipients.courses.orEmpty()
        val rows = rows()
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
            rows.map { getString(R.string.notification_recipient_row, it.name, it.count) })
        // The done button is shown here, once the rows it reads exist.
        findViewById<Button>(R.id.btn_shell_list_action).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_shell_list_empty).apply {
            setText(R.string.notification_no_recipients)
            visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
        // What was picked before stays picked.
        val picked = (intent.getParcelableArrayListExtra<RecipientModel>(PARAM_SELECTED_BATCHES).orEmpty() +
            intent.getParcelableArrayListExtra<RecipientModel>(PARAM_SELECTED_COURSES).orEmpty()).map { it.value }
        // App downloads counts as picked just because the extra is present. Batches and courses
        // are matched by value instead.
        val pickedAll = intent.getParcelableExtra<RecipientModel>(PARAM_APP_DOWNLOADS) != null
        rows.forEachIndexed { i, row ->
            list.setItemChecked(i, if (row === appDownloads) pickedAll else row.value in picked)
        }
    }

    private fun done() {
        val rows = rows()
        // These are the same objects rows() returned, so the filters below pick out batches and
        // courses by their membership in this list.
        val checked = rows.filterIndexed { i, _ -> list.isItemChecked(i) }
        // Each all-selected flag is 1 only for a non-empty list that is fully checked. With 3 of 3
        // batches checked it is 1; with 2 of 3 checked, or with no batches at all, it is 0.
        val data = Intent()
            .putParcelableArrayListExtra(PARAM_SELECTED_BATCHES, ArrayList(batches.filter { it in checked }))
            .putParcelableArrayListExtra(PARAM_SELECTED_COURSES, ArrayList(courses.filter { it in checked }))
            .putParcelableArrayListExtra("PARAM_UNSELECTED_BATCHES_ARRAY", ArrayList(batches.filter { it !in checked }))
            .putParcelableArrayListExtra("PARAM_UNSELECTED_COURSES_ARRAY", ArrayList(courses.filter { it !in checked }))
            .putExtra("PARAM_ALL_BATCHES_SELECTED", if (batches.isNotEmpty() && checked.containsAll(batches)) 1 else 0)
            .putExtra("PARAM_ALL_COURSES_SELECTED", if (courses.isNotEmpty() && checked.containsAll(courses)) 1 else 0)
        // The app-downloads extra is present only when that row is checked. Its absence is how the
        // next open of this screen knows to leave it unchecked.
        appDownloads?.takeIf { it in checked }?.let { data.putExtra(PARAM_APP_DOWNLOADS, it) }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Clearing drops a request still in flight, so its callbacks never touch a destroyed
        // screen.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val PARAM_SELECTED_BATCHES = "PARAM_SELECTED_BATCHES_ARRAY"
        private const val PARAM_SELECTED_COURSES = "PARAM_SELECTED_COURSES_ARRAY"
        private const val PARAM_APP_DOWNLOADS = "PARAM_APP_DOWNLOADS_OBJECT"
    }
}
