/*
 * Lets the course listing screen reach its views by id. Each getter runs findViewById afresh, so
 * it must not be read before the layout is set, and it always returns the view currently in the
 * hierarchy.
 */
package kotlinx.android.synthetic.main.activity_course_listing

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R

/** The views of activity_course_listing by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.view_empty_margin: View get() = findViewById(R.id.view_empty_margin)
val Activity.rlFilters: RelativeLayout get() = findViewById(R.id.rlFilters)
val Activity.iv_filter: ImageView get() = findViewById(R.id.iv_filter)
/**
 * Declared as View, not as an image or text view, so only View members apply.
 */
val Activity.dot_view: View get() = findViewById(R.id.dot_view)
val Activity.llSubCategories: LinearLayout get() = findViewById(R.id.llSubCategories)
val Activity.rvCategories: RecyclerView get() = findViewById(R.id.rvCategories)
val Activity.tv_course_count: TextView get() = findViewById(R.id.tv_course_count)
val Activity.ll_no_content: LinearLayout get() = findViewById(R.id.ll_no_content)
val Activity.swipeRefreshLayoutCourses: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayoutCourses)
/**
 * Looked up anew on every read; keep a local when configuring many of its properties at once.
 */
val Activity.rvCourses: RecyclerView get() = findViewById(R.id.rvCourses)
