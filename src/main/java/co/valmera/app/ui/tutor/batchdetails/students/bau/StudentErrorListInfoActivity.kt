/*
 * Shows the contacts that were refused when students were added to a batch, with an optional
 * header, an error count and an optional footer whose button acts according to its type. onCreate
 * reads the list, header, footer and batch code from the intent, hands the batch code to the view
 * model, then fills the views, builds the list and starts observing the update result. The
 * errorList field is shared: the footer button sends it to the view model, and an error result
 * replaces it with the contacts still refused. A success result returns RESULT_OK and closes the
 * screen.
 */
package co.valmera.app.ui.tutor.batchdetails.students.bau

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.R
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.Footer
import co.valmera.app.data.model.student.Header
import co.valmera.app.ui.base.BaseActivity

import co.valmera.app.databinding.ErrorListInfoBinding
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.tutor.batchdetails.ContactsAdded
import co.valmera.app.ui.tutor.batch.students.addstudent.contacts.AddContactViewModel
import co.valmera.app.ui.tutor.batchdetails.students.errors.adapter.ErrorContactsAdapter
import co.valmera.app.utils.DeepLinkHandler

import java.util.ArrayList

class StudentErrorListInfoActivity : BaseActivity() {

    /**
     * Inflated at the start of onCreate; every other method reads views through it, so none may
     * run before that.
     */
    lateinit var binding: ErrorListInfoBinding
    lateinit var viewModel: AddContactViewModel
    private var adapter: ErrorContactsAdapter? = null
    /**
     * Holds the contacts shown in the list and sent on update; the ERROR branch of
     * handleResourceStatus overwrites it, so a later press of the footer button sends only the
     * remaining contacts.
     */
    private var errorList: ArrayList<ContactErrorModel>? = null
    private var header: Header? = null
    private var footer: Footer? = null
    private var batchCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ErrorListInfoBinding.inflate(layoutInflater)

        setContentView(binding.root)

        viewModel = ViewModelProvider(this, viewModelFactory).get(AddContactViewModel::class.java)

        // Header, footer and batch code are read only when the error list extra is present;
        // without it all four fields stay null, so the header and footer views are hidden and no
        // list is built.
        if (intent?.getParcelableArrayListExtra<ContactErrorModel>(ARG_PARAM_ERROR_LIST) != null) {
            errorList = intent?.getParcelableArrayListExtra(ARG_PARAM_ERROR_LIST)
            header  = intent?.getParcelableExtra(ARG_PARAM_HEADER)
            footer  = intent?.getParcelableExtra(ARG_PARAM_FOOTER)
            batchCode  = intent?.getStringExtra(ARG_PARAM_BATCH_CODE)
        }

        // Passed on even when it is null, as happens when the error list extra is missing.
        viewModel.setBatchCode(batchCode)


        // populateViews runs first because it wires the footer button and toolbar; setupErrorList
        // depends on errorList having been read above.
        populateViews()
        setupErrorList()
        observeViewModel()
    }

    /**
     * Does nothing when errorList is null; each call builds a new adapter, which is how an error
     * result swaps in the shorter list.
     */
    private fun setupErrorList() {
        errorList?.let {
            adapter = ErrorContactsAdapter(it)
            binding.rvErrorList.layoutManager = LinearLayoutManager(this)
            binding.rvErrorList.adapter = adapter
        }
    }

    private fun populateViews() {
        setupFooterButton()
        setupToolbar()
        binding.tvHeader.visibility = ViewUtils.toVisibility(header != null)
        header?.let {
            setupHeaderText()
        }
        // With three contacts in the list, 3 is formatted into error_count; when errorList is
        // null, null is passed to the format.
        binding.tvErrors.text = getString(R.string.error_count, errorList?.size)
        binding.tvFooter.visibility = ViewUtils.toVisibility(footer != null)
        binding.mtvFooterButton.visibility = ViewUtils.toVisibility(footer != null)
        // The description view is hidden when there is no footer or the footer has no description.
        binding.tvFooterDescription.visibility = ViewUtils.toVisibility(footer?.getDescription() != null)
        binding.tvFooterDescription.text = footer?.getDescription()
        footer?.cta1?.text?.let {
            binding.mtvFooterButton.text = it
        }
        footer?.cta1?.color?.let {
            // The colour string must be in a form Color.parseColor accepts, such as "#RRGGBB" or a
            // named colour.
            binding.mtvFooterButton.setTextColor(Color.parseColor(it))
        }
    }

    private fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setTitleTextColor(resources.getColor(R.color.white))
            // Must come before the supportActionBar calls below, which return null until the
            // toolbar is set as the action bar.
            setSupportActionBar(this)
            supportActionBar?.setTitle(R.string.add_student)
            supportActionBar?.setDisplayHomeAsUpEnabled(true);
        }
    }

    private fun setupFooterButton() {
        binding.mtvFooterButton.setOnClickListener {
            // Help-and-support opens the deep link only when the organization details carry help
            // and support with a deeplink; UPDATE resends errorList; any other type, or no footer,
            // behaves like back.
            if (footer?.cta1?.type == "HELPANDSUPPORT") {
                viewModel.organizationDetails?.helpAndSupport?.let { helpAndSupport ->
                    if (helpAndSupport.deeplink != null) {
                        DeepLinkHandler.openHelpAndSupport(
                            this,
                            viewModel.dataManager.helpAndSupportInfo,
                            viewModel.currentUser.type
                        )
                    }
                }
            } else if (footer?.cta1?.type == "UPDATE") {
                errorList?.let {
                    viewModel.updateContacts(it)
                }
            } else {
                onBackPressed()
            }
        }
    }

    // Turns the text2 part of the header into a link to help and support.
    private fun setupHeaderText() {
        // When text1 does not contain text2 the header shows plain text1; when text1 or text2 is
        // null the header text is left unchanged.
        val headerText = header?.text1
        if (headerText != null) {
            val subString = header?.text2
            if (subString != null) {
                if (headerText.contains(subString)) {
                    val clickableString = SpannableStringBuilder(headerText)
                    clickableString.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            DeepLinkHandler.openHelpAndSupport(
                                this@StudentErrorListInfoActivity,
                                viewModel.dataManager.helpAndSupportInfo,
                                viewModel.currentUser.type
                            )
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = true
                            ds.typeface = Typeface.DEFAULT_BOLD
                        }
                    }, headerText.indexOf(subString), headerText.indexOf(subString) + subString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    binding.tvHeader.text = clickableString
                    // A transparent highlight stops the link from showing a coloured box when
                    // tapped.
                    binding.tvHeader.highlightColor = Color.TRANSPARENT
                    // Without LinkMovementMethod the TextView does not pass taps to the
                    // ClickableSpan.
                    binding.tvHeader.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    binding.tvHeader.text = headerText
                }
            }
        }
    }

    private fun observeViewModel() {
        // The observer is bound to this activity's lifecycle, so results that arrive while it is
        // stopped are delivered when it resumes.
        viewModel.updateContactsLiveData.observe(this) {
            handleResourceStatus(it)
        }
    }

    /**
     * Only LOADING, SUCCESS and ERROR are acted on; any other status is ignored.
     */
    private fun handleResourceStatus(h: Resource<*>) {
        when(h.status) {
            ResourceStatus.LOADING -> {
                showLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                // Success hands the original intent back to the caller and closes. On error the
                // loader is hidden, the reason shown and the list holds the contacts still refused,
                // so the footer button can be pressed again.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                showErrorMessage(h.error?.localizedMessage)
                (h.data as? ContactsAdded)?.errors?.errorList?.let {
                    errorList = it
                    setupErrorList()
                    binding.tvErrors.text = getString(R.string.error_count, it.size)
                }
            }
            else -> {}
        }
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keys callers use for the intent extras; the error list key must be set for the other three
     * to be read.
     */
    companion object {
        const val ARG_PARAM_ERROR_LIST = "extra_param_error_list"
        const val ARG_PARAM_HEADER = "extra_param_header"
        const val ARG_PARAM_FOOTER = "extra_param_footer"
        const val ARG_PARAM_BATCH_CODE = "extra_param_batch_code"
    }
}
