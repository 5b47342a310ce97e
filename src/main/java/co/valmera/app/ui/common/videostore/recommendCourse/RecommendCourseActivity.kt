/*
 * Lets the user recommend a course: pick recipients, write a title and a message of up to 200
 * characters, and optionally choose SMS before submitting. onCreate sets up the toolbar, injects
 * and attaches the presenter, then calls setupViews. setupViews reads the course id and any
 * prefilled text from the extras set by createIntent and wires the views. Recipients come back
 * from RecommendReceiptActivity under request code 169 and are passed to RecipientAdapter. Done
 * checks recipients, then title, then text before calling recommendCourse, and the presenter
 * closes the screen through finishScreen or showError.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity
import kotlinx.android.synthetic.main.activity_recommend_course.*
import javax.inject.Inject

class RecommendCourseActivity : BaseActivity(), RecipientAdapter.RecipientListener, RecommendView {

    companion object {
        /**
         * recommendTitle and recommendMessage may be null, in which case setupViews leaves the
         * matching fields empty.
         */
        fun createIntent(context: Context, courseId: Int, title: String, recommendTitle: String?, recommendMessage: String?): Intent {
            return Intent(context, RecommendCourseActivity::class.java)
                    .putExtra("EXTRA_COURSE_ID", courseId)
                    .putExtra("EXTRA_TITLE", title)
                    .putExtra("EXTRA_RECOMMEND_TITLE", recommendTitle)
                    .putExtra("EXTRA_RECOMMEND_MESSAGE", recommendMessage)
        }
    }

    @Inject
    lateinit var presenter: RecommendPresenter<RecommendView>

    private var courseId = -1
    private var recommendTitle: String? = null
    private var recommendMessage: String? = null
    private var recipientAdapter: RecipientAdapter? = null
    /**
     * Used as the donut progress when the message is empty.
     */
    private val charLimit = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_course)
        setupToolbar()
        attachPresenter()
        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun attachPresenter() {
        // Injection fills the lateinit presenter; onAttach then gives it this view for its
        // callbacks.
        getActivityComponent()?.inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.label_recommend_course)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupViews() {
        setupToolbar()
        courseId = intent.getIntExtra("EXTRA_COURSE_ID", -1)
        recommendTitle = intent.getStringExtra("EXTRA_RECOMMEND_TITLE")
        recommendMessage = intent.getStringExtra("EXTRA_RECOMMEND_MESSAGE")
        // TextUtils.isEmpty treats both null and "" as empty, so only real prefilled text is set.
        if (!TextUtils.isEmpty(recommendTitle))
            et_recommend_title.setText(recommendTitle)
        if (!TextUtils.isEmpty(recommendMessage)) {
            et_recommend_text.setText(recommendMessage)
            // The text watcher is registered further down, so setText here does not update the
            // counter; this call does it directly.
            recommendMessage?.let { updateCharCount(it) }
        }
        recipientAdapter = RecipientAdapter(this, ArrayList(), true, this)
        rv_recipients.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv_recipients.adapter = recipientAdapter
        et_recommend_text.movementMethod = ScrollingMovementMethod()
        iv_add_recipient.setOnClickListener {
            // The selection screen receives the recipients already chosen; the result comes back
            // in onActivityResult.
            startActivityForResult(recipientAdapter?.getRecipients()?.let {
                RecommendReceiptActivity.createIntent(this, courseId, getString(R.string.select_recipients), 1, it)
            }, 169)
        }
        et_recommend_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateCharCount(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        cb_send_sms.setOnCheckedChangeListener { _, _ ->
        }
        b_done.setOnClickListener {
            // If there is no adapter, the click does nothing.
            val recipientList = recipientAdapter?.getRecipients() ?: return@setOnClickListener
            // Checks run in order: recipients, then title, then text; the first failure shows its
            // toast and nothing is sent. The length checks are not trimmed, so a title of only
            // spaces passes.
            if (recipientList.size > 0) {
                if (et_recommend_title.text.toString().length > 0) {
                    if (et_recommend_text.text.toString().length > 0) {
                        presenter.recommendCourse(courseId, et_recommend_title.text.toString(), et_recommend_text.text.toString(), cb_send_sms.isChecked, recipientList)
                    } else {
                        showToast(getString(R.string.please_input_text))
                    }
                } else {
                    showToast(getString(R.string.please_input_title))
                }
            } else {
                showToast(getString(R.string.please_select_atleast_one_recipient))
            }
        }
    }

    /**
     * For "hello" the donut shows "5" with max 200 and progress 5. From 201 characters on, only a
     * toast appears and the donut keeps its last value. Empty text sets progress to charLimit and
     * the label to "0" without changing max.
     */
    private fun updateCharCount(charString: String) {
        if (TextUtils.isEmpty(charString)) {
            donut_progress.progress = charLimit
            donut_progress.text = "0"
        } else if (charString.length < 201) {
            donut_progress.text = "${charString.length}"
            donut_progress.max = 200
            donut_progress.progress = charString.length
        } else {
            showToast(getString(R.string.max_char_limit_reached))
        }
    }

    override fun showError(errorMessage: String) {
        showToast(errorMessage)
        // Any error reported by the presenter is shown and then the screen is left.
        onBackPressed()
    }

    override fun finishScreen() {
        onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with data for request code 169 is handled; a cancelled selection is
        // ignored.
        if (requestCode == 169 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing or empty list under extra_selected_items shows the select-a-recipient
            // toast instead of updating the adapter.
            val recipientList = data.getSerializableExtra("extra_selected_items") as ArrayList<RecommendUser>?
            if (recipientList != null && recipientList.isNotEmpty()) {
                recipientAdapter?.addRecipients(recipientList)
            } else {
                showToast(getString(R.string.please_select_atleast_one_recipient))
            }
        }
    }
}
