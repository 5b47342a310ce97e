/*
 * Lets the user pick one interest category and save it. onCreate labels the shared list layout,
 * sets single choice and observes two LiveData streams from CategoryViewModel. The category stream
 * fills the list and checks the category marked selected. The save stream disables the button
 * while saving and closes the screen on success. Errors from either stream are toasted, using the
 * server's message when the error is a RetrofitException. Categories are fetched only when the
 * ViewModel holds none, so a screen recreated with the same ViewModel reuses the loaded list.
 */
package co.valmera.app.ui.common.chatV2.options

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.homeshell.InterestCategory

/** The user picks the category or class they are interested in from the org's list, and saves it. */
class CategoryActivity : BaseActivity() {

    private lateinit var viewModel: CategoryViewModel
    private var categories: List<InterestCategory> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.shell_category_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[CategoryViewModel::class.java]
        val progress = findViewById<ProgressBar>(R.id.pb_shell_list)
        val emptyView = findViewById<TextView>(R.id.tv_shell_list_empty)
        emptyView.setText(R.string.shell_category_empty)
        findViewById<TextView>(R.id.tv_shell_list_summary).apply {
            setText(R.string.shell_category_prompt)
            visibility = View.VISIBLE
        }
        val list = findViewById<ListView>(R.id.lv_shell_list)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        val save = findViewById<Button>(R.id.btn_shell_list_action)
        save.setText(R.string.shell_category_save)
        save.visibility = View.VISIBLE
        save.setOnClickListener {
            // With nothing checked, checkedItemPosition is ListView.INVALID_POSITION (-1), which
            // getOrNull turns into null, so the user is asked to choose instead of saving.
            val chosen = categories.getOrNull(list.checkedItemPosition)?.id
            if (chosen == null) showToast(R.string.shell_category_choose) else viewModel.saveCategory(chosen)
        }

        viewModel.categoriesLiveData.observe(this) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // The list is kept here so that a save click can map the checked row back to
                    // its id; a null list counts as empty.
                    categories = resource.data.orEmpty()
                    list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, categories.map { it.name })
                    // Only the first category marked selected is checked; with none, indexOfFirst
                    // gives -1, takeIf drops it and nothing is checked.
                    categories.indexOfFirst { it.selected }.takeIf { it >= 0 }?.let { list.setItemChecked(it, true) }
                    emptyView.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE
                }
                ResourceStatus.ERROR -> showToast(errorText(resource.error))
                else -> {}
            }
        }
        viewModel.saveLiveData.observe(this) { resource ->
            save.isEnabled = resource.status != ResourceStatus.LOADING
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    showToast(getString(R.string.shell_category_saved, resource.data?.name.orEmpty()))
                    // Closes only after a successful save; an error leaves the screen open so the
                    // user can try again.
                    finish()
                }
                ResourceStatus.ERROR -> showToast(errorText(resource.error))
                else -> {}
            }
        }
        if (viewModel.categoriesLiveData.value == null) viewModel.fetchCategories()
    }

    /**
     * A non-Retrofit error, or a Retrofit error without a message, gets the generic text.
     */
    private fun errorText(error: Throwable?): String =
        (error as? RetrofitException)?.errorMessage ?: getString(R.string.shell_something_went_wrong)

    /**
     * The action bar's up arrow just closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
