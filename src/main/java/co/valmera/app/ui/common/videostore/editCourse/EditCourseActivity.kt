/*
 * Loads the course's overview to prefill its name and description. On each save tap it posts the
 * edited, trimmed values and, when the server accepts them, closes with RESULT_OK. Both requests
 * run on the io scheduler and answer on the main thread, and a failure of either shows the
 * server's error and leaves the screen open. All requests sit in one CompositeDisposable that
 * onDestroy clears.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.store.course.CourseApi
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** A tutor edits a store course's name and description; saved, the screen closes with RESULT_OK. */
class EditCourseActivity : BaseActivity() {

    private val editCourseDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_course)
        // The id is -1 when the intent carries none; getIntentEditCourse is the shown way to
        // supply one.
        val courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
        val dataManager = (application as ValmeraApplication).appComponent.dataManager()
        val api = dataManager.api(CourseApi::class.java)
        val name = findViewById<EditText>(R.id.et_course_name)
        val description = findViewById<EditText>(R.id.et_course_description)
        editCourseDisposables.add(api.overview(dataManager.bearer(), courseId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Missing parts of the response leave the fields empty.
                name.setText(it.data?.overViewCourseModel?.details?.name)
                description.setText(it.data?.overViewCourseModel?.details?.description)
            }, { showErrorMessage(RetrofitException.from(it).errorMessage) }))
        // Each tap starts its own request, whether or not an earlier one is still running.
        findViewById<Button>(R.id.btn_save_course).setOnClickListener {
            val body = JsonObject().apply {
                addProperty("courseId", courseId)
                addProperty("name", name.text.toString().trim())
                // Values are trimmed, so "  Algebra " is sent as "Algebra".
                addProperty("description", description.text.toString().trim())
            }
            editCourseDisposables.add(api.updateCourse(dataManager.bearer(), body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    setResult(RESULT_OK)
                    finish()
                }, { showErrorMessage(RetrofitException.from(it).errorMessage) }))
        }
    }

    override fun onDestroy() {
        // clear, unlike dispose, disposes the pending requests while leaving the container usable.
        // Their callbacks then never reach the destroyed activity.
        editCourseDisposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"

        fun getIntentEditCourse(context: Context, courseId: Int): Intent =
            Intent(context, EditCourseActivity::class.java).putExtra(PARAM_COURSE_ID, courseId)
    }
}
