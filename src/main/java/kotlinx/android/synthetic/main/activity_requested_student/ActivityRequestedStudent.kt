/*
 * Typed getters for the activity_requested_student views. Each one is a fresh findViewById on the
 * activity per read.
 */
package kotlinx.android.synthetic.main.activity_requested_student

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of activity_requested_student by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tv_join_request: TextView get() = findViewById(R.id.tv_join_request)
/**
 * Typed as LinearLayout here, while the getter of this name in activity_select_homework_student
 * and activity_store_faculties returns plain View. The import decides which one a call reaches.
 */
val Activity.layout_search: LinearLayout get() = findViewById(R.id.layout_search)
val Activity.search_view: SearchView get() = findViewById(R.id.search_view)
val Activity.tv_search: TextView get() = findViewById(R.id.tv_search)
val Activity.tv_accept_all: TextView get() = findViewById(R.id.tv_accept_all)
val Activity.frame_layout: FrameLayout get() = findViewById(R.id.frame_layout)
