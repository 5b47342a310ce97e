/*
 * Lists the free resources from FreeResourcesViewModel as two-line rows. Each tap, and a video id
 * passed to start, opens an item's url through ErrorLogger.openUrl. The given id is tried once, on
 * the first successful load. Tutors get two menu options. New folder opens NewFolderActivity to
 * create one. Edit folder fetches the top-level folders, shows them in a picker, and opens
 * NewFolderActivity in edit mode for the one picked. The view model survives recreation, so the
 * loads are not repeated, and the observers skip values already handled.
 */
package co.valmera.app.ui.common.freeresources

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.valmera.app.utils.ErrorLogger

/** The org's free study material (one type's for a tab name, "VIDEOS" or "DOCUMENTS"); a tap or a given video id opens an item. */
class FreeResourcesActivity : BaseActivity() {

    private lateinit var viewModel: FreeResourcesViewModel
    /**
     * The id of an item to open when the list arrives; null once it has been tried.
     */
    private var pendingItemId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.shell_free_resources_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Taken only on a fresh start, so a recreated activity does not open the item again.
        if (savedInstanceState == null) pendingItemId = intent.getStringExtra(PARAM_VIDEO_ID)
        viewModel = ViewModelProvider(this, viewModelFactory)[FreeResourcesViewModel::class.java]
        val progress = findViewById<ProgressBar>(R.id.pb_shell_list)
        val emptyView = findViewById<TextView>(R.id.tv_shell_list_empty)
        emptyView.setText(R.string.shell_free_resources_empty)
        val list = findViewById<ListView>(R.id.lv_shell_list)

        // LiveData hands the last value to a new observer, so after a rotation a stored success
        // rebuilds the list without another fetch.
        viewModel.resourcesLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    val items = resource.data.orEmpty()
                    // Second line joins type and description with " · ", skipping nulls: type
                    // "PDF" with no description shows "PDF".
                    list.adapter = SimpleAdapter(
                        this,
                        items.map { mapOf(TITLE to it.title, DETAILS to listOfNotNull(it.type, it.description).joinToString(" · ")) },
                        android.R.layout.simple_list_item_2, arrayOf(TITLE, DETAILS),
                        intArrayOf(android.R.id.text1, android.R.id.text2)
                    )
                    // items is this emission's list, so the clicked position matches the adapter's
                    // row.
                    list.setOnItemClickListener { _, _, position, _ -> ErrorLogger.openUrl(this, items[position].url) }
                    emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    // Cleared even when no item has that id, in which case nothing opens.
                    pendingItemId?.let { id ->
                        pendingItemId = null
                        items.firstOrNull { it.id == id }?.let { ErrorLogger.openUrl(this, it.url) }
                    }
                }
                // Shows the backend's message when the error is a RetrofitException carrying one,
                // else a generic text.
                ResourceStatus.ERROR -> showToast(
                    (resource.error as? RetrofitException)?.errorMessage ?: getString(R.string.shell_something_went_wrong)
                )
                else -> {}
            }
        }
        // Fetches only while nothing is stored, so a surviving view model's data is reused. A null
        // or blank tab name fetches every type.
        if (viewModel.resourcesLiveData.value == null) viewModel.fetchResources(intent.getStringExtra(PARAM_TAB_NAME))
        // Snapshot of any folder result from before this observer, which LiveData would deliver
        // again at once. The identity check skips it, so a rotation does not reopen the picker;
        // only a newer fetch shows it.
        val shownFolders = viewModel.foldersLiveData.value
        viewModel.foldersLiveData.observe(this) { resource ->
            if (resource.status != ResourceStatus.SUCCESS || resource === shownFolders) return@observe
            val folders = resource.data.orEmpty()
            AlertDialog.Builder(this).setTitle(R.string.edit_folder)
                .setItems(folders.map { it.name }.toTypedArray()) { _, which ->
                    val folder = folders[which]
                    // Type 4 edits a study-material folder; the tags are copied into an ArrayList
                    // for the parcelable extra.
                    startActivity(Intent(this, NewFolderActivity::class.java).putExtra("PARAM_TYPE", 4)
                        .putExtra("PARAM_ID", folder.id).putExtra("PARAM_NAME", folder.name)
                        .putParcelableArrayListExtra("PARAM_TAGS", ArrayList(folder.tags)))
                }.show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Both options are added only for tutors; other users get the base menu alone.
        if (viewModel.isTutor()) {
            menu.add(Menu.NONE, R.id.option_1, Menu.NONE, R.string.new_folder)
            menu.add(Menu.NONE, R.id.option_edit, Menu.NONE, R.string.edit_folder)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Type 1 creates a study-material folder.
        R.id.option_1 -> true.also { startActivity(Intent(this, NewFolderActivity::class.java).putExtra("PARAM_TYPE", 1)) }
        // The folders arrive through the foldersLiveData observer, which shows the picker.
        R.id.option_edit -> true.also { viewModel.fetchFolders() }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val PARAM_TAB_NAME = "PARAM_TAB_NAME"
        private const val PARAM_VIDEO_ID = "PARAM_VIDEO_ID"
        private const val TITLE = "title"
        private const val DETAILS = "details"

        /** Opens the free material, on one type's tab and one item when given. */
        fun start(context: Context, tabName: String?, videoId: String?) {
            // Null extras are allowed: no tab fetches all, and no id opens nothing.
            context.startActivity(
                Intent(context, FreeResourcesActivity::class.java)
                    .putExtra(PARAM_TAB_NAME, tabName)
                    .putExtra(PARAM_VIDEO_ID, videoId)
            )
        }

        /** The student home's name for start. */
        fun startMe(context: Context, tabName: String?, videoId: String?) = start(context, tabName, videoId)
    }
}
