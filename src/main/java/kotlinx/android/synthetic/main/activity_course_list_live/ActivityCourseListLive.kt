/*
 * Exposes the live course list screen's views as Activity extensions, each one a fresh
 * findViewById on the current layout. Its toolbar property has its own name, toolbar_course_list.
 */
package kotlinx.android.synthetic.main.activity_course_list_live

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The views of activity_course_list_live by id, as the synthetic-view plugin gave them. */
val Activity.toolbar_course_list: Toolbar get() = findViewById(R.id.toolbar_course_list)
/**
 * Typed as View, so only View members are available without a cast.
 */
val Activity.layout_search_container: View get() = findViewById(R.id.layout_search_container)
val Activity.layout_search: View get() = findViewById(R.id.layout_search)
val Activity.tv_search: TextView get() = findViewById(R.id.tv_search)
/**
 * The appcompat SearchView, not the framework one.
 */
val Activity.search_view: SearchView get() = findViewById(R.id.search_view)
val Activity.rv_course_list: RecyclerView get() = findViewById(R.id.rv_course_list)
val Activity.btn_proceed: Button get() = findViewById(R.id.btn_proceed)
