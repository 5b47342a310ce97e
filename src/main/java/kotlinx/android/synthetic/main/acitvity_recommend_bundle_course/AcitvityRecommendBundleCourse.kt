/*
 * Gives an Activity typed properties for the recommend bundle course layout's views. Each read
 * calls findViewById again, so nothing is cached, and a read works only after that layout has been
 * set.
 */
package kotlinx.android.synthetic.main.acitvity_recommend_bundle_course

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The views of acitvity_recommend_bundle_course by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.rv_courseList: RecyclerView get() = findViewById(R.id.rv_courseList)
val Activity.rv_priceList: RecyclerView get() = findViewById(R.id.rv_priceList)
val Activity.ll_subheading: LinearLayout get() = findViewById(R.id.ll_subheading)
/**
 * Typed as plain View, so callers get only View members without a cast.
 */
val Activity.sectionItem: View get() = findViewById(R.id.sectionItem)
val Activity.selectedCourse: View get() = findViewById(R.id.selectedCourse)
val Activity.btn_bottom: Button get() = findViewById(R.id.btn_bottom)
