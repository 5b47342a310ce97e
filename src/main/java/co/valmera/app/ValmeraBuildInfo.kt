/*
 * Shows the current org and environment details and an edit panel for changing the org id and
 * code, choosing an environment and a URL for each of its verticals, adding URLs, and saving or
 * restoring the config. onCreate inflates the binding, injects the shared EnvironmentStore, calls
 * finish() when the store's checker rejects the application, then gets the view model and runs
 * setupViews. The edit rows are built once, on first show, by populateViews. Radio listeners write
 * choices straight into the store's config. Save and restore go through viewModel.submitAction,
 * and onResultChanged reacts to the LiveData result.
 */
package co.valmera.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.data.network.config.EnvClickListener
import co.valmera.app.data.network.config.EnvironmentFormatter
import co.valmera.app.data.network.config.EnvironmentStore
import co.valmera.app.data.network.config.EnvironmentViewModel
import co.valmera.app.data.network.config.StatusResult
import co.valmera.app.data.network.config.VerticalConfig
import co.valmera.app.databinding.BuildInfoBinding
import co.valmera.app.utils.AppConstants
import co.valmera.app.ui.common.utils.hideLoader
import co.valmera.app.ui.common.utils.isNumeric
import co.valmera.app.ui.common.utils.showToast
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.utils.Logger
import javax.inject.Inject

class ValmeraBuildInfo: BaseActivity() {
    lateinit var binding: BuildInfoBinding
    @Inject lateinit var environment: EnvironmentStore
    lateinit var viewModel: EnvironmentViewModel
    /**
     * Guards populateViews; envContainer is never cleared, so building a second time would append
     * duplicate rows.
     */
    private var populated = false

    /**
     * Sent through submitAction and matched against StatusResult.message in onResultChanged to
     * tell which action finished.
     */
    private val actionUpdate = "UPDATE"
    private val actionDelete = "DELETE"

    /**
     * Environment radio ids are radioIdBase + envIndex, so the third environment gets 19832;
     * EnvClickListener receives the same base.
     */
    private val radioIdBase = 19830
    /**
     * Vertical layouts get verticalIdBase + verticalIndex, so these ids repeat across
     * environments.
     */
    private val verticalIdBase = 29830

    /**
     * Environment-level radio buttons in environment order, handed to EnvClickListener together
     * with the matching vertical containers.
     */
    private val radioButtons = mutableListOf<RadioButton>()

    private val logTag = ValmeraBuildInfo::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BuildInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        if (!EnvironmentStore.checker.check(this.application)) {
            finish()
        }
        viewModel = ViewModelProvider(this, viewModelFactory)[EnvironmentViewModel::class.java]
        setupViews()
    }

    /**
     * Returns an int in [0, 30000) that serves as the base id for one vertical's URL buttons.
     */
    private fun randomViewId() = (Math.random() * 30000).toInt()

    /**
     * Fills the read-only labels from the store's config and selected item, wires the four
     * buttons, and observes the view model's result for the activity's lifecycle.
     */
    fun setupViews() {
        Log.v(logTag, "ENV: BuildInfo $environment")
        binding.tvOrgInfo.text =
            "${environment.config.orgId} - ${environment.config.orgCode} | ${environment.selectedItem.name}"
        binding.tvVersionCode.text = "34"
        binding.tvVersionName.text = "1.4.71.1"
        binding.tvEndpoint.text = EnvironmentFormatter.formatEndpoint(environment.selectedItem)
        binding.tvBase.text = EnvironmentFormatter.formatBase(environment.selectedItem)
        binding.tvLabel.text = EnvironmentFormatter.formatLabel(environment.selectedItem)
        binding.tvAppName.text = AppConstants.envName.get()
        binding.btShowEdit.setOnClickListener { onShowEditClick(it) }
        binding.btHideEdit.setOnClickListener { onHideEditClick(it) }
        binding.btSave.setOnClickListener { onSaveClick(it) }
        binding.btDeleteSave.setOnClickListener { onDeleteClick(it) }
        viewModel.result.observe(this) { onResultChanged(it) }
    }

    /**
     * Builds one row per environment, each holding one block per vertical with a RadioGroup of its
     * URLs; the current selections come from selectedIndex values in the config.
     */
    private fun populateViews(env: EnvironmentStore) {
    if (populated) return
    val config = env.config
    binding.etOrgId.setText(config.orgId)
    binding.etOrgCode.setText(config.orgCode)
    radioButtons.clear()
    //  cache for views
    val llVerticals = mutableListOf<View>()
    //  populate environments
    env.config.items.forEachIndexed { envIndex, item ->
        val envLayout = LayoutInflater.from(this).inflate(R.layout.item_single_env,
            binding.envContainer,
            false)
        // Decides the row's checked state, whether its vertical container is visible and whether
        // its URL buttons are enabled.
        val isEnvSelected = env.config.selectedIndex == envIndex
        envLayout.findViewById<RadioButton>(R.id.rb_name).text = item.name
        envLayout.findViewById<RadioButton>(R.id.rb_name).tag = item
        envLayout.findViewById<RadioButton>(R.id.rb_name).isChecked = isEnvSelected
        radioButtons.add(envLayout.findViewById(R.id.rb_name))
        // Index i of llVerticals matches index i of radioButtons, so both lists passed to
        // EnvClickListener line up by environment.
        llVerticals.add(envLayout.findViewById<LinearLayout>(R.id.ll_vertical_container))
        //  populate vertical config
        val rgUrlGroups = mutableListOf<RadioGroup>()
        item.verticals.forEachIndexed { verticalIndex, vertical ->
            val rbVerticalGroupId = randomViewId()
            val verticalLayout = LayoutInflater.from(this).inflate(
                R.layout.item_single_vertical,
                envLayout.findViewById<LinearLayout>(R.id.ll_vertical_container), false)
            verticalLayout.id = verticalIdBase + verticalIndex
            verticalLayout.findViewById<TextView>(R.id.tv_name).text = vertical.name
            // Tapping a vertical's name opens the add-URL dialog for that vertical.
            verticalLayout.findViewById<TextView>(R.id.tv_name).setOnClickListener { showAddUrlDialog(vertical, it) }
            // A single listener is shared by all URL buttons of this vertical and captures its
            // base id.
            val onCheckChange = CompoundButton.OnCheckedChangeListener { button, isChecked ->
                onVerticalChecked(rbVerticalGroupId, env, button, isChecked)
            }
            vertical.urls.forEachIndexed { urlIndex, url ->
                val radioButton = RadioButton(verticalLayout.context)
                radioButton.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                radioButton.textSize = 14f
                radioButton.id = rbVerticalGroupId + urlIndex
                radioButton.text = url
                // Only the URL at the vertical's selectedIndex starts checked; with selectedIndex
                // 1, the second URL is checked.
                radioButton.isChecked = vertical.selectedIndex == urlIndex
                radioButton.setOnCheckedChangeListener(onCheckChange)
                // The tag carries the VerticalConfig, so the listener updates the right object.
                radioButton.tag = vertical
                // URLs can be picked only inside the selected environment.
                radioButton.isEnabled = isEnvSelected
                verticalLayout.findViewById<RadioGroup>(R.id.rg_url_group).addView(radioButton)
            }
            rgUrlGroups.add(verticalLayout.findViewById(R.id.rg_url_group))
            envLayout.findViewById<LinearLayout>(R.id.ll_vertical_container).addView(verticalLayout)
        }
        // Checking or unchecking the environment radio enables or disables every URL button in its
        // groups.
        envLayout.findViewById<RadioButton>(R.id.rb_name).setOnCheckedChangeListener { button, isChecked ->
            rgUrlGroups.setRadioGroupsEnabled(button, isChecked)
        }
        envLayout.findViewById<RadioButton>(R.id.rb_name).setOnClickListener(EnvClickListener(env,
            radioIdBase,
            radioButtons,
            llVerticals))
        // The id is set after the listeners are attached and follows the radioIdBase + envIndex
        // scheme given to EnvClickListener.
        envLayout.findViewById<RadioButton>(R.id.rb_name).id = radioIdBase + envIndex
        envLayout.findViewById<LinearLayout>(R.id.ll_vertical_container).visibility = isEnvSelected.toVisibility()
        binding.envContainer.addView(envLayout)
    }
    populated = true
}

    /**
     * The button argument is unused; every child is cast to RadioButton, which holds for groups
     * built in populateViews since only RadioButtons are added to them.
     */
    private fun MutableList<RadioGroup>.setRadioGroupsEnabled(
        button: android.widget.CompoundButton?,
        isChecked: Boolean) {
        this.forEach { group ->
            for (i in 0 until group.childCount) {
                val radioButton = (group.getChildAt(i) as RadioButton)
                radioButton.isEnabled = isChecked
            }
        }
    }

    /**
     * Errors are cleared first so stale messages go away. The org id must be non-blank and
     * numeric, then the org code non-blank. Valid input is written into the live config, and
     * UPDATE is submitted; saving to storage happens in onResultChanged.
     */
    private fun onSaveClick(view: View) {
        binding.etOrgCode.error = null
        binding.etOrgId.error = null
        if (binding.etOrgId.text.isNullOrBlank() || !binding.etOrgId.text.toString().isNumeric()) {
            binding.etOrgId.error = "Please provide valid Org Id (Numbers only)"
            return
        }
        if (binding.etOrgCode.text.isNullOrBlank()) {
            binding.etOrgCode.error = "Please provide Org Code"
            return
        }
        environment.config.orgCode = binding.etOrgCode.text.toString()
        environment.config.orgId = binding.etOrgId.text.toString()
        viewModel.submitAction(actionUpdate)
    }

    private fun onDeleteClick(view: View) {
        // The restore runs only if Yes is tapped while the snackbar is still showing.
        Snackbar.make(binding.btDeleteSave, "Confirm Restore ?", Snackbar.LENGTH_LONG)
            .setAction("Yes", this::onDeleteConfirmed)
            .show()
    }

    private fun onDeleteConfirmed(v: View) {
        // The toast names the file from environment.fileName() and appears before DELETE is
        // submitted.
        val str = "Successfully deleted config file ${environment.fileName()}"
        showToast(str)
        viewModel.submitAction(actionDelete)
    }

    /**
     * Failed results are ignored, and hideLoader runs only for a successful result. For UPDATE it
     * logs the config, passes config.copy() to saveConfig and shows a toast; DELETE takes no
     * further step here.
     */
    private fun onResultChanged(result: StatusResult) {
        if (result.success) {
            if (result.message == actionUpdate) {
                Logger.log(logTag, "Saving Config: \n${environment.config}")
                environment.saveConfig(environment.config.copy())
                showToast("Saved Updated Config!")
            } else if (result.message == actionDelete) {
            }
            hideLoader()
        }
    }

    private fun showAddUrlDialog(vertical: VerticalConfig, tvName: View) {
        val inputEt = EditText(this)
        inputEt.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        inputEt.hint = "Enter URL"
        // setHeight takes pixels, so the field is 250 px tall whatever the screen density.
        inputEt.height = 250
        AlertDialog.Builder(this)
            .setView(inputEt)
            .setPositiveButton("Add") { di, i -> addUrl(inputEt, vertical, di, i) }
            .setNegativeButton("Close") { di, i -> dismissDialog(di, i) }
            .show()
    }

    private fun addUrl(inputEt: EditText, vertical: VerticalConfig, di: DialogInterface, i: Int) {
        // Blank input sets an error on the field and leaves the vertical unchanged.
        if (inputEt.text.isNullOrBlank()) {
            inputEt.error = "Please enter URL"
            return
        }
        // Builds a new list from the old URLs plus the new one and selects it; with two URLs, the
        // new one gets index 2.
        val items = mutableListOf<String>().apply { addAll(vertical.urls) }
        items.add(inputEt.text.toString())
        vertical.urls = items
        vertical.selectedIndex = vertical.urls.size - 1
        di.dismiss()
        showMessage("URL added.")
        // Reuses the save path, so the org id and code checks must pass before the change is
        // persisted.
        binding.btSave.performClick()
    }

    private fun dismissDialog(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    private fun onVerticalChecked(rbVerticalGroupId: Int,
        env: EnvironmentStore,
        button: CompoundButton,
        isChecked: Boolean) {
        val verticalConfig = (button.tag as VerticalConfig)
        if (isChecked) {
            // Example: base 1200 and button id 1202 give selectedIndex 2. Unchecked events only
            // log.
            verticalConfig.selectedIndex = (button.id - rbVerticalGroupId)
        }
        Logger.log(logTag,
            "Config: \n$verticalConfig\nComplete == \n${env.config}")
    }

    private fun onShowEditClick(view: View) {
        binding.editContainer.visibility = View.VISIBLE
        // Builds the rows on the first show only; the show button stays disabled until hide
        // re-enables it.
        populateViews(environment)
        view.isEnabled = false
        // Scrolls to the bottom edge of the hide button so the edit panel comes into view.
        binding.scrollView.scrollTo(0, binding.btHideEdit.bottom)
    }

    private fun onHideEditClick(view: View) {
        binding.editContainer.visibility = View.GONE
        binding.btShowEdit.isEnabled = true
    }
}
