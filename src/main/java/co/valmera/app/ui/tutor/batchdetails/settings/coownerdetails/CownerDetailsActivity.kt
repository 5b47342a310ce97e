/*
 * Collects a co-owner's name and ten-digit mobile number, checks them when save is tapped, and
 * passes them to CownerDetailsViewModel.addCoowner. The view model's addedLiveData then drives the
 * screen. While loading, the progress is shown. An error shows its message and keeps the screen
 * open. On success, the added co-owner's id and name are read from the answer's "data" object and
 * returned as a NameId under PARAM_ADDED_COWNER_DETAILS with RESULT_OK, and the screen closes.
 */
package co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus

/** A new co-owner's name and mobile number; closes with RESULT_OK and the added co-owner (PARAM_ADDED_COWNER_DETAILS) once added. */
class CownerDetailsActivity : BaseActivity() {

    private lateinit var viewModel: CownerDetailsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cowner_details)
        setTitle(R.string.enquiry_add_coowner)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[CownerDetailsViewModel::class.java]
        val name = findViewById<EditText>(R.id.et_cowner_name)
        val mobile = findViewById<EditText>(R.id.et_cowner_mobile)
        findViewById<Button>(R.id.b_cowner_save).setOnClickListener {
            when {
                name.text.isBlank() -> showToast(R.string.cowner_enter_name)
                // Only exactly ten digits pass after trimming: " 9876543210 " passes, while "98765
                // 43210" fails because of the inner space.
                !mobile.text.trim().matches(Regex("\\d{10}")) -> showToast(R.string.enquiry_enter_valid_mobile)
                else -> viewModel.addCoowner(name.text.toString().trim(), mobile.text.toString().trim())
            }
        }
        // Observed with the activity as owner, so updates stop once it is destroyed.
        viewModel.addedLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // Without a "data" object, added is null and RESULT_OK still goes out, with a
                    // null extra.
                    val added = resource.data?.getAsJsonObject("data")
                    // The cast picks the Parcelable overload of putExtra, so the extra is read
                    // back as a Parcelable.
                    setResult(RESULT_OK, Intent().putExtra("PARAM_ADDED_COWNER_DETAILS", added?.let { NameId(it["id"].asInt, it["name"].asString) } as android.os.Parcelable?))
                    finish()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    showErrorMessage(resource.error?.localizedMessage)
                }
                else -> {}
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
