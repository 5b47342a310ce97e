/*
 * Asks GrowApi for the tutor's recipients of the type given in PARAM_TYPE and lists their names. A
 * tap then asks for the template's form for that recipient. Once the form arrives, the form screen
 * opens, and this screen stays in the back stack. Both requests show loading and go into one
 * CompositeDisposable, which is cleared in onDestroy. Errors are shown through ResourceError's
 * message.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.grow.GrowApi
import co.valmera.app.ui.tutor.grow.RecipientsModel
import co.valmera.app.ui.tutor.grow.videos.VideoEditFormActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks whom a marketing video template is made for: one of the tutor's courses or batches (as
 * PARAM_TYPE says). The pick loads the template's form for it and opens the form.
 */
class RecipientDetailsActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    /**
     * Replaced by each successful load. Until then the list has no adapter, so no tap can index
     * into this empty list.
     */
    private var recipients: List<RecipientsModel.Recipient> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grow_pick_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing type means course. Any value other than "batch" is treated as course, both for
        // the title and in openForm.
        val type = intent.getStringExtra(PARAM_TYPE) ?: "course"
        supportActionBar?.title = getString(if (type == "batch") R.string.grow_pick_batch else R.string.grow_pick_course)
        val list = findViewById<ListView>(R.id.lv_items)
        // The position matches the index in recipients because the adapter is built from that same
        // list, in the same order.
        list.setOnItemClickListener { _, _, position, _ -> openForm(recipients[position], type) }
        val api = dataManager().api(GrowApi::class.java)
        showLoading()
        disposables.add(
            api.recipients(dataManager().bearer(), type)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    hideLoading()
                    // A null data becomes an empty list, which shows tv_empty and leaves the list
                    // with no rows.
                    recipients = answer.data.orEmpty()
                    list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, recipients.map { it.name.orEmpty() })
                    findViewById<TextView>(R.id.tv_empty).visibility = if (recipients.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                }, { error ->
                    hideLoading()
                    showErrorMessage(co.valmera.app.ui.base.ResourceError.of(error).localizedMessage)
                })
        )
    }

    private fun dataManager() = baseApplication.appComponent.dataManager()

    private fun openForm(recipient: RecipientsModel.Recipient, type: String) {
        // A missing template id is sent as 0.
        val templateId = intent.getIntExtra(PARAM_TEMPLATE_ID, 0)
        showLoading()
        disposables.add(
            dataManager().api(GrowApi::class.java)
                .templateForm(dataManager().bearer(), templateId, recipient.id.takeIf { type != "batch" }, recipient.id.takeIf { type == "batch" })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    hideLoading()
                    // A null form model ends the request with loading hidden and nothing opened.
                    answer.videoTemplateFormModel?.let {
                        // PARAM_CATEGORY is passed through to the form screen unchanged, and may
                        // be null.
                        startActivity(VideoEditFormActivity.createIntent(this, it, true, intent.getStringExtra(PARAM_CATEGORY)))
                    }
                }, { error ->
                    hideLoading()
                    showErrorMessage(co.valmera.app.ui.base.ResourceError.of(error).localizedMessage)
                })
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up goes through the normal back handling, so it behaves the same as the back key.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val PARAM_TEMPLATE_ID = "PARAM_TEMPLATE_ID"
        const val PARAM_TYPE = "PARAM_TYPE"
        const val PARAM_CATEGORY = "PARAM_CATEGORY_TYPE"

        fun createIntent(context: Context, templateId: Int, type: String, category: String?): Intent =
            Intent(context, RecipientDetailsActivity::class.java)
                .putExtra(PARAM_TEMPLATE_ID, templateId)
                .putExtra(PARAM_TYPE, type)
                .putExtra(PARAM_CATEGORY, category)
    }
}
