/*
 * Typed getters for the activity_select_homework_student views. Each is looked up by id on every
 * read, and the declared class is cast at the call.
 */
package kotlinx.android.synthetic.main.activity_select_homework_student

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The views of activity_select_homework_student by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * Declared as View, unlike the LinearLayout getter of the same name in activity_requested_student.
 * The two don't clash because each lives in its own package.
 */
val Activity.layout_search: View get() = findViewById(R.id.layout_search)
val Activity.search_view: SearchView get() = findViewById(R.id.search_view)
val Activity.tv_search: TextView get() = findViewById(R.id.tv_search)
val Activity.llSelectionHeader: LinearLayout get() = findViewById(R.id.llSelectionHeader)
val Activity.tvStudentsCount: TextView get() = findViewById(R.id.tvStudentsCount)
val Activity.tvSelectUnselectAll: TextView get() = findViewById(R.id.tvSelectUnselectAll)
/**
 * A new lookup on each read. Code that sets an adapter should keep the result rather than read it
 * repeatedly.
 */
val Activity.rv_select_students: RecyclerView get() = findViewById(R.id.rv_select_students)
val Activity.ll_no_data: LinearLayout get() = findViewById(R.id.ll_no_data)
val Activity.button_container: LinearLayout get() = findViewById(R.id.button_container)
val Activity.btnDone: Button get() = findViewById(R.id.btnDone)
