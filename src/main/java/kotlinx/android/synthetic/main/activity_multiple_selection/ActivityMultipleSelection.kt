/*
 * Typed getters for the activity_multiple_selection views. Each read calls the activity's
 * findViewById with the matching R.id, with no caching, so the layout must already be the
 * activity's content when a getter is read.
 */
package kotlinx.android.synthetic.main.activity_multiple_selection

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The views of activity_multiple_selection by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.filters_layout: LinearLayout get() = findViewById(R.id.filters_layout)
val Activity.tvHeaderTitle: TextView get() = findViewById(R.id.tvHeaderTitle)
val Activity.tv_header: TextView get() = findViewById(R.id.tv_header)
val Activity.rv_list: RecyclerView get() = findViewById(R.id.rv_list)
/**
 * The declared type is the cast: if the layout gives one of these ids to another class, the read
 * throws ClassCastException.
 */
val Activity.ll_no_chat: LinearLayout get() = findViewById(R.id.ll_no_chat)
val Activity.ll_btn_done: LinearLayout get() = findViewById(R.id.ll_btn_done)
val Activity.btn_create_batch_announcement: Button get() = findViewById(R.id.btn_create_batch_announcement)
