/*
 * Reads the form from the intent, adds one EditText per field in form order, and on the button
 * validates, then posts templateId with a values object keyed by field key. Success opens my
 * videos and closes this screen; failure shows the error and leaves the inputs for another try.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.tutor.grow.GrowApi
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The form that personalises a video template: a field per form entry, prefilled; required
 * fields must be filled. Making the video opens my videos, where it is listed.
 */
class VideoEditFormActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    /**
     * Ordered as added, so validation walks the fields in the form's order and stops at the first
     * empty required one.
     */
    private val inputs = LinkedHashMap<GrowVideoTemplateFormModel.Field, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grow_video_form)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val form = intent.getParcelableExtra<GrowVideoTemplateFormModel.VideoTemplateForm>(PARAM_FORM)
        // Without a form there is nothing to show, so the screen closes at once.
        if (form == null) {
            finish()
            return
        }
        supportActionBar?.title = form.title
        val fields = findViewById<LinearLayout>(R.id.ll_fields)
        form.fields.orEmpty().forEach { field ->
            val input = EditText(this).apply {
                hint = field.label
                setText(field.value)
                tag = field.key
            }
            inputs[field] = input
            fields.addView(input)
        }
        findViewById<Button>(R.id.btn_make_video).setOnClickListener { submit(form) }
    }

    private fun submit(form: GrowVideoTemplateFormModel.VideoTemplateForm) {
        val values = JsonObject()
        for ((field, input) in inputs) {
            val value = input.text.toString().trim()
            // Values are trimmed first, so a field of only spaces counts as empty; an optional
            // field left empty is still sent, as an empty string.
            if (field.required && value.isEmpty()) {
                input.error = getString(R.string.grow_field_required)
                input.requestFocus()
                return
            }
            // A field without a key is still checked when required, but is not sent.
            values.addProperty(field.key ?: continue, value)
        }
        val body = JsonObject().apply {
            addProperty("templateId", form.templateId)
            add("values", values)
        }
        val dataManager = baseApplication.appComponent.dataManager()
        showLoading()
        disposables.add(
            dataManager.api(GrowApi::class.java).generateVideo(dataManager.bearer(), body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    showToast(R.string.grow_video_made)
                    // CLEAR_TOP closes screens above a my videos screen already on the back stack
                    // instead of stacking a second list on top.
                    startActivity(Intent(this, MyVideosActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }, { error ->
                    hideLoading()
                    showErrorMessage(ResourceError.of(error).localizedMessage)
                })
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow acts as back.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Dropping the request here stops its callbacks from touching a destroyed screen.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val PARAM_FORM = "PARAM_TEMPLATE_FORM"

        /**
         * Only the form is read by this screen; the recipients flag and category are put in the
         * intent but not read here.
         */
        fun createIntent(
            context: Context,
            form: GrowVideoTemplateFormModel.VideoTemplateForm,
            fromRecipients: Boolean,
            category: String?
        ): Intent = Intent(context, VideoEditFormActivity::class.java)
            .putExtra(PARAM_FORM, form)
            .putExtra("PARAM_FROM_RECIPIENTS", fromRecipients)
            .putExtra("PARAM_CATEGORY_TYPE", category)
    }
}
