/*
 * Shows a faculty permission model's text as the title and its permissions as a plain list. A
 * missing extra, or one of another type, leaves no title and a list with no rows.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity

/** What a course's faculty may do. */
class StoreFacultyPermissionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = intent.getSerializableExtra(StoreFacultiesActivity.PARAM_FACULTY_PERMISSION) as? FacultyPermissionModel
        title = model?.text
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@StoreFacultyPermissionActivity, android.R.layout.simple_list_item_1, model?.permissions.orEmpty())
        })
    }
}
