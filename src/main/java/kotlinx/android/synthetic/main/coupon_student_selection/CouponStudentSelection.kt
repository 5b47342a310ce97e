/*
 * Typed getters for the coupon_student_selection views. Each read looks the id up again in the
 * activity's view tree and casts to the declared class.
 */
package kotlinx.android.synthetic.main.coupon_student_selection

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of coupon_student_selection by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.selectedStudents: TextView get() = findViewById(R.id.selectedStudents)
val Activity.button_container: LinearLayout get() = findViewById(R.id.button_container)
val Activity.title_eligible: TextView get() = findViewById(R.id.title_eligible)
val Activity.selectStudentsTag: LinearLayout get() = findViewById(R.id.selectStudentsTag)
val Activity.countSelectedLayout: LinearLayout get() = findViewById(R.id.countSelectedLayout)
val Activity.selectdeselectStudent: TextView get() = findViewById(R.id.selectdeselectStudent)
/**
 * tvFilter has the same name and type as the getter in activity_recommend_receipt. They differ
 * only by package, so the import chooses which one a call reaches.
 */
val Activity.tvFilter: TextView get() = findViewById(R.id.tvFilter)
val Activity.button: Button get() = findViewById(R.id.button)
