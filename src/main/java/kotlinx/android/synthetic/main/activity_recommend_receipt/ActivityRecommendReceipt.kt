/*
 * Typed getters for the activity_recommend_receipt views. Each one runs the activity's
 * findViewById on every read, so holding a result in a local variable saves the repeated tree
 * search inside loops or listeners.
 */
package kotlinx.android.synthetic.main.activity_recommend_receipt

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R

/** The views of activity_recommend_receipt by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.et_search: EditText get() = findViewById(R.id.et_search)
val Activity.tvFilter: TextView get() = findViewById(R.id.tvFilter)
val Activity.ivFilter: ImageView get() = findViewById(R.id.ivFilter)
/**
 * Declared as plain View, so callers get only View's methods without a further cast.
 */
val Activity.dotView: View get() = findViewById(R.id.dotView)
val Activity.tv_count: TextView get() = findViewById(R.id.tv_count)
val Activity.swipe_refresh_layout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
val Activity.rv_data: RecyclerView get() = findViewById(R.id.rv_data)
val Activity.btn_done: Button get() = findViewById(R.id.btn_done)
