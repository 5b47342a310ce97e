/*
 * Lets the user switch each resale permission of a course on or off and hands the edited list
 * back. The permissions arrive as a parcelable list, and each becomes a checkbox whose changes
 * write 1 or 0 into that permission's value. Save returns the same, now edited, list with
 * RESULT_OK. Leaving without Save sets no result, so the caller sees RESULT_CANCELED and none of
 * the edits.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview.permissions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity

/** What resellers of a course may do, each switched on or off; done, the list goes back as PARAM_PERMISSIONS_LIST. */
class CourseResellPermissionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_resell_permissions)
        title = intent.getStringExtra(PARAM_COURSE_NAME)
        // A missing list gives an empty screen rather than a crash; Save then returns an empty
        // list.
        val permissions = intent.getParcelableArrayListExtra<GetOverviewModel.SharedPermission>(PARAM_PERMISSIONS_LIST) ?: arrayListOf()
        val list = findViewById<LinearLayout>(R.id.ll_permissions)
        permissions.forEach { permission ->
            list.addView(CheckBox(this).apply {
                text = permission.name
                // Only a value of 1 starts checked; any other value starts unchecked.
                isChecked = permission.value == 1
                setOnCheckedChangeListener { _, checked -> permission.value = if (checked) 1 else 0 }
            })
        }
        findViewById<android.view.View>(R.id.btn_save_permissions).setOnClickListener {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra(PARAM_PERMISSIONS_LIST, permissions))
            finish()
        }
    }

    companion object {
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
        const val PARAM_PERMISSIONS_LIST = "PARAM_PERMISSIONS_LIST"

        fun newInstance(
            context: Context, courseId: Int, courseName: String, batchCode: String,
            permissions: ArrayList<GetOverviewModel.SharedPermission>, type: Int
        ): Intent = Intent(context, CourseResellPermissionsActivity::class.java)
            .putExtra("PARAM_COURSE_ID", courseId)
            .putExtra(PARAM_COURSE_NAME, courseName)
            .putParcelableArrayListExtra(PARAM_PERMISSIONS_LIST, permissions)
    }
}
