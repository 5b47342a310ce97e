/*
 * Shows the settings screen for one batch, named by the batch code in the launch intent, with rows
 * to reorder its tabs or delete it. onCreate reads the code, injects the presenter and attaches
 * this view, then sets up the toolbar and both row listeners. Delete goes through a confirm dialog
 * whose callback asks the presenter to delete the batch. The presenter answers through
 * showMessageOrFinish, which either shows its message or closes the screen with a result code.
 * Both rows read batchCode, so they depend on the extra read in onCreate.
 */
package co.valmera.app.ui.common.videostore.batchdetail.settings

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings.BatchTabsSettingsActivity
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.ui.common.videostore.batchdetail.settings.BatchSettingsPresenter
import co.valmera.app.ui.common.videostore.batchdetail.settings.BatchSettingsView
import co.valmera.app.utils.AppConstants
import kotlinx.android.synthetic.main.activity_online_batch_settings.*
import javax.inject.Inject

class OnlineBatchSettingsActivity : BaseActivity(), BatchSettingsView {

    @Inject
    lateinit var presenter: BatchSettingsPresenter<BatchSettingsView>

    /**
     * Set from the launch extra in onCreate and read both when opening tab reordering and when
     * deleting.
     */
    lateinit var batchCode: String

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_batch_settings)
        // A missing batch code closes the screen, setup still runs
        intent.getStringExtra("PARAM_BATCH_CODE")?.let { batchCode = it } ?: finish()
        // Injection runs before the listeners are set, so the presenter is attached before a
        // confirmed delete can reach it.
        injectDependencies()
        setupClickListeners()
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Installs the layout's toolbar as the action bar with a back arrow; a tap on that arrow
     * arrives in onOptionsItemSelected as android.R.id.home.
     */
    fun setupToolbar() {
        findViewById<Toolbar>(co.valmera.app.R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
        }
        supportActionBar!!.setTitle(getString(R.string.settings))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun setupClickListeners() {
        setupToolbar()
        ll_reorder_tabs.setOnClickListener { onBatchTabsOderClicked() }
        ll_delete.setOnClickListener {
            AppConstants.logEvent(this, "Online batch delete")
            showDeleteBatchDialog()
        }
    }

    /**
     * Passes the same batch code on under the same extra key, so the tab settings screen works on
     * this batch.
     */
    fun onBatchTabsOderClicked() {
        startActivity(Intent(this, BatchTabsSettingsActivity::class.java)
                .putExtra("PARAM_BATCH_CODE", batchCode))
    }

    /**
     * Returns true without inflating anything, so no menu items of this screen's own are added.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showDeleteBatchDialog() {
        val dialog = ConfirmDialogFragment.newInstance(
                getString(R.string.cancel),
                getString(R.string.delete_batch),
                getString(R.string.delete_batch_with_que_mark),
                getString(R.string.all_students_attedance_will_be_deleted)
        )
        dialog.setConfirmCallback(BatchDeleteListener(dialog, this))
        dialog.show(supportFragmentManager, ConfirmDialogFragment.TAG)
    }

    /**
     * A non-null response is shown in a dismissible dialog and the screen stays open; null counts
     * as success, so the screen closes with result code 70 for the caller to read.
     */
    override fun showMessageOrFinish(response: String?) {
        if (response != null) {
            AlertDialog.Builder(this)
                    .setMessage(response)
                    .setNeutralButton(R.string.ok) { dialog, _ -> run { dialog.dismiss() } }
                    .setCancelable(true)
                    .create()
                    .show()
        } else {
            setResult(70)
            finish()
        }
    }

    /**
     * Holds the dialog and the activity so that confirming can reach the activity's presenter and
     * batchCode; confirm starts the delete and then dismisses, cancel only dismisses.
     */
    class BatchDeleteListener(private val dialog: ConfirmDialogFragment, private val activity: OnlineBatchSettingsActivity) : ConfirmCallback {
        override fun onConfirm() {
            activity.presenter.deleteBatch(activity.batchCode)
            dialog.dismiss()
        }

        override fun onCancel() {
            dialog.dismiss()
        }

    }
}
