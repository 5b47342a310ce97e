/*
 * Hosts a screen that creates or edits a study-material folder, driven by the integer "PARAM_TYPE"
 * extra: values 1 to 3 create a folder and 4 to 6 edit one. The intent extras are copied into
 * NewFolderViewModel in onCreate, before the views and observers are set up. The options-menu
 * button picks the view model's create or edit call by type. Each request's status comes back
 * through a LiveData observer, which on success sets the activity result and finishes. Tags come
 * from a list fetched once, edited in SelectTagsActivity, and held in the view model between
 * launches.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.databinding.ActivityNewFolderBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.StringUtils

class NewFolderActivity : BaseActivity() {

    lateinit var binding: ActivityNewFolderBinding
    lateinit var viewModel: NewFolderViewModel

    /**
     * Registered as a field so the launcher exists before the activity is started, which the
     * Activity Result API requires. A cancelled picker leaves the stored tags and label unchanged.
     */
    private val selectTagsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The returned list replaces the stored tag list, so the next launch of the picker
            // starts from these selection states.
            viewModel.setTags(result.data?.getParcelableArrayListExtra<NameId>("PARAM_ITEMS") ?: ArrayList())
            binding.tvTags.text = viewModel.getSelectedTagsText()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewFolderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, viewModelFactory).get(NewFolderViewModel::class.java)
        injectDependencies()

        // Without a type the screen cannot choose between creating and editing, so it finishes and
        // returns early, and no views or observers are set up.
        if (!intent.hasExtra("PARAM_TYPE")) {
            showToast(R.string.error_loading)
            finish()
            return
        }
        viewModel.setFolderType(intent.getIntExtra("PARAM_TYPE", -1))
        // Edit data is loaded only when id, name and tags are all present. If any one is missing,
        // none of the three is set in the view model.
        if (intent.hasExtra("PARAM_NAME") && intent.hasExtra("PARAM_TAGS") && intent.hasExtra("PARAM_ID")) {
            viewModel.setFolderId(intent.getIntExtra("PARAM_ID", -1))
            viewModel.setFolderName(intent.getStringExtra("PARAM_NAME"))
            viewModel.setFolderTags(intent.getParcelableArrayListExtra<NameId>("PARAM_TAGS") ?: ArrayList())
        }
        // A missing parent folder gives -1, which finishVideoFolderAdded reads as a top-level
        // folder.
        viewModel.setParentFolderId(intent.getIntExtra("PARAM_PARENT_FOLDER", -1))
        viewModel.setBatchResource(intent.getStringExtra("PARAM_BATCH_RESOURCE"))
        viewModel.setBatchResourceId(intent.getIntExtra("PARAM_BATCH_RESOURCE_ID", -1))
        setupViews()
        observeViewModel()
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
            // Types 1 to 3 get the "new" title. Every other value, including a -1 type, gets the
            // "edit" title.
            if (viewModel.getFolderType() == 1 || viewModel.getFolderType() == 2 ||
                viewModel.getFolderType() == 3) {
                supportActionBar?.setTitle(getString(R.string.new_folder))
            } else {
                supportActionBar?.setTitle(getString(R.string.edit_folder))
            }
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setupViews() {
        setupToolbar()
        if (viewModel.getFolderName() != null) {
            binding.etFolderName.setText(viewModel.getFolderName())
        }
        // Marks the folder's current tags as selected before the label is built from them.
        viewModel.getFolderTags().forEach { it.setIsSelected(true) }
        binding.tvTags.text = StringUtils.joinNames(viewModel.getFolderTags())

        // The first tap fetches the tag list instead of opening the picker. When the fetch
        // succeeds, the tags observer calls applySelectedTags, which opens the picker. Later taps
        // reuse the stored list while it is non-empty.
        binding.llTags.setOnClickListener {
            if (viewModel.getTags().size > 0) {
                openSelectTags()
            } else {
                viewModel.fetchTags()
            }
        }
    }

    fun openSelectTags() {
        val intent = Intent(this, SelectTagsActivity::class.java)
            .putExtra("PARAM_SHOW_ADD_OPTION", true)
            .putParcelableArrayListExtra(
                "param_selectable_list",
                viewModel.getTags()
            )
        selectTagsLauncher.launch(intent)
    }

    /**
     * Receives the freshly fetched tag list. Both branches store the list and open the picker;
     * only edit types first mark the folder's existing tags.
     */
    fun applySelectedTags(items: ArrayList<NameId>) {
        if (viewModel.getFolderType() != 1 && viewModel.getFolderType() != 2 &&
            viewModel.getFolderType() != 3) {
            // Pre-select the tags already attached to the folder being edited
            items.forEach { item ->
                for (tag in viewModel.getFolderTags()) {
                    // Tags match on id alone. For example, folder tags with ids 3 and 7 against a
                    // fetched list 1, 3, 5, 7 mark only items 3 and 7. The break stops scanning
                    // the folder tags once one matches.
                    if (tag.getId() == item.getId()) {
                        item.setIsSelected(true)
                        break
                    }
                }
            }
            viewModel.setTags(items)
            openSelectTags()
        }
        else {
            viewModel.setTags(items)
            openSelectTags()
        }
    }

    override fun hideKeyboard() {
        // With no focused view there is no window token, so the keyboard is left alone.
        val view = currentFocus
        if (view != null) {
            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val itemAdd = menu?.findItem(R.id.option_1)
        // The button reads "save" only for types 4 to 6. Any other type, including 1 to 3, shows
        // "add".
        if (viewModel.getFolderType() == 4 ||
            viewModel.getFolderType() == 5 ||
            viewModel.getFolderType() == 6) {
            itemAdd?.setTitle(R.string.save)
        } else {
            itemAdd?.setTitle(R.string.add)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
            }
            item.itemId == R.id.option_1 -> {
                // Only a truly empty field is rejected, so a name of spaces passes and is sent as
                // typed.
                if (binding.etFolderName.text.isEmpty()) {
                    showMessage(getString(R.string.enter_folder_name))
                    return true
                }
                viewModel.setFolderName(binding.etFolderName.text.toString())

                // A type outside 1 to 6 matches no branch, so the tap does nothing but is still
                // reported as handled.
                when (viewModel.getFolderType()) {
                    1 -> {
                        viewModel.createFolder()
                    }
                    2 -> {
                        viewModel.createVideoFolder()
                    }
                    3 -> {
                        viewModel.createBatchVideoFolder()
                    }
                    4 -> {
                        // The flag is true only when a tag list has been fetched in this screen.
                        // When it is false, the edit goes ahead without that fetched list.
                        if (viewModel.getTags().size > 0) {
                            viewModel.editFolder(true)
                        } else {
                            viewModel.editFolder(false)
                        }
                    }
                    5 -> {
                        if (viewModel.getTags().size > 0) {
                            viewModel.editVideoFolder(true)
                        } else {
                            viewModel.editVideoFolder(false)
                        }
                    }
                    6 -> {
                        if (viewModel.getTags().size > 0) {
                            viewModel.editBatchVideoFolder(true)
                        } else {
                            viewModel.editBatchVideoFolder(false)
                        }
                    }
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun observeViewModel() {
        // The four request observers differ only in their success step. The tags observer also
        // leaves the keyboard alone.
        viewModel.getBatchNewFolderLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    hideKeyboard()
                    returnBatchNewFolderResult()
                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    hideKeyboard()
                    showErrorMessage(it.error?.localizedMessage)
                }
            }
        }
        viewModel.getVideoFolderLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    hideKeyboard()
                    finishVideoFolderAdded()
                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    hideKeyboard()
                    showErrorMessage(it.error?.localizedMessage)
                }
            }
        }
        // Every observer hides the loader and shows the error message on failure.
        viewModel.getBatchSubfolderLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    hideKeyboard()
                    finishBatchSubfolderAdded()
                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    hideKeyboard()
                    showErrorMessage(it.error?.localizedMessage)
                }
            }
        }
        viewModel.getEditFolderLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    hideKeyboard()
                    returnFolderNameAndTags()
                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    hideKeyboard()
                    showErrorMessage(it.error?.localizedMessage)
                }
            }
        }
        viewModel.getTagsLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // A null payload becomes an empty list. The picker then opens empty, and
                    // because the stored list stays empty, the next tap fetches again.
                    applySelectedTags(it.data as ArrayList<NameId>? ?: ArrayList())
                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    showErrorMessage(it.error?.localizedMessage)
                }
            }
        }
    }

    /**
     * The "IS_BATCH_NEW_FOLDER" extra marks this result apart from the plain RESULT_OK that
     * finishBatchSubfolderAdded sets. This lets the caller tell the two batch outcomes apart.
     */
    fun returnBatchNewFolderResult() {
        AppConstants.logEvent(this, "Batch videos subfolder added")
        val resultIntent = Intent()
        resultIntent.putExtra("IS_BATCH_NEW_FOLDER", true)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Unlike returnBatchNewFolderResult, this records the event through both trackEvent and
     * logEvent, and it returns no data.
     */
    fun finishBatchSubfolderAdded() {
        AppConstants.trackEvent("Batch videos subfolder added")
        AppConstants.logEvent(this, "Batch videos subfolder added")
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Sends the name and tags back to the caller so it can update the folder without reloading it.
     */
    fun returnFolderNameAndTags() {
        val selectedTags = ArrayList<NameId>()
        // Only the tags left selected in the picker go back. Unselected entries from the fetched
        // list are dropped. If no list was fetched, the folder's existing tags go back.
        if (viewModel.getTags().size > 0) {
            viewModel.getTags().forEach { if (it.isSelected()) selectedTags.add(it) }
        } else {
            selectedTags.addAll(viewModel.getFolderTags())
        }
        // The name comes from the view model, which onOptionsItemSelected updated from the text
        // field before the edit request. So the caller gets the name as typed.
        setResult(RESULT_OK, Intent()
            .putExtra("PARAM_FOLDER_NAME", viewModel.getFolderName())
            .putParcelableArrayListExtra("PARAM_FOLDER_TAGS", selectedTags))
        finish()
    }

    fun finishVideoFolderAdded() {
        // -1 is the default from onCreate when no parent folder extra was passed. A top-level
        // folder and a subfolder are recorded under different event names.
        if (viewModel.getParentFolderId() == -1) {
            AppConstants.trackEvent("Study material Video folder added")
            AppConstants.logEvent(this, "Study material Video folder added")
        } else {
            AppConstants.trackEvent("Video subfolder added")
            AppConstants.logEvent(this, "Video subfolder added")
        }
        setResult(RESULT_OK)
        finish()
    }
}
