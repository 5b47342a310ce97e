/*
 * Typed getters for the activity_store_faculties views. The toolbar getter has its own name,
 * toolbar_store_faculties, so it doesn't share the toolbar name used by other layout packages.
 */
package kotlinx.android.synthetic.main.activity_store_faculties

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The views of activity_store_faculties by id, as the synthetic-view plugin gave them. */
val Activity.toolbar_store_faculties: Toolbar get() = findViewById(R.id.toolbar_store_faculties)
val Activity.tv_view_faculty_permission: TextView get() = findViewById(R.id.tv_view_faculty_permission)
val Activity.rv_store_faculties: RecyclerView get() = findViewById(R.id.rv_store_faculties)
val Activity.search_view: SearchView get() = findViewById(R.id.search_view)
/**
 * layout_search_container and layout_search are both plain View and separate ids. Reading one
 * doesn't give the other; each is its own lookup.
 */
val Activity.layout_search_container: View get() = findViewById(R.id.layout_search_container)
val Activity.layout_search: View get() = findViewById(R.id.layout_search)
val Activity.tv_search: TextView get() = findViewById(R.id.tv_search)
val Activity.tv_add_faculty: TextView get() = findViewById(R.id.tv_add_faculty)
val Activity.tv_faculties_course: TextView get() = findViewById(R.id.tv_faculties_course)
