/*
 * Lets the user rate the app and send a comment. The submit button checks the star count, then
 * hands rating and comment to FeedbackViewModel. The activity watches submitLiveData: while
 * loading it shows the progress bar and disables the button. On success it thanks the user and
 * closes, and on error it shows the backend's message or a general one.
 */
package co.valmera.app.ui.common.chatV2

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RatingBar
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus

/** The user rates the app from 1 to 5 stars, with an optional comment, and sends it. */
class FeedbackActivity : BaseActivity() {

    private lateinit var viewModel: FeedbackViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_feedback)
        setTitle(R.string.shell_feedback_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The factory comes from BaseActivity and builds a FeedbackViewModel with its DataManager.
        viewModel = ViewModelProvider(this, viewModelFactory)[FeedbackViewModel::class.java]
        val ratingBar = findViewById<RatingBar>(R.id.rb_app_feedback_rating)
        val comment = findViewById<EditText>(R.id.et_app_feedback_comment)
        val submit = findViewById<Button>(R.id.btn_app_feedback_submit)
        val progress = findViewById<ProgressBar>(R.id.pb_app_feedback)

        submit.setOnClickListener {
            // Stars are truncated: 3.5 becomes 3, and a bar left at 0 asks the user to choose a
            // rating instead of sending.
            val rating = ratingBar.rating.toInt()
            if (rating < 1) {
                showToast(R.string.shell_feedback_choose_rating)
            } else {
                // The comment is trimmed, so one of spaces only goes as an empty string.
                viewModel.submit(rating, comment.text.toString().trim())
            }
        }
        viewModel.submitLiveData.observe(this) { resource ->
            val loading = resource.status == ResourceStatus.LOADING
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            // Disabling the button while loading keeps a second tap from sending the same feedback
            // again.
            submit.isEnabled = !loading
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    showToast(R.string.shell_feedback_thanks)
                    finish()
                }
                ResourceStatus.ERROR -> showToast(
                    (resource.error as? RetrofitException)?.errorMessage ?: getString(R.string.shell_something_went_wrong)
                )
                else -> {}
            }
        }
    }

    /**
     * Up closes the screen without sending anything.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
