/*
 * Typed access to the create group screen's views. Every property read searches the activity's
 * current view hierarchy by id with findViewById and returns the first match. No reference is kept
 * between reads, and the layout must be set first.
 */
package kotlinx.android.synthetic.main.activity_create_group

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The views of activity_create_group by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * A TextView, read only on screen, unlike et_grp_name below.
 */
val Activity.tv_title_name: TextView get() = findViewById(R.id.tv_title_name)
val Activity.iv_user_image: ImageView get() = findViewById(R.id.iv_user_image)
val Activity.ll_name: LinearLayout get() = findViewById(R.id.ll_name)
/**
 * An EditText, so its text comes back as an Editable, not a String.
 */
val Activity.et_grp_name: EditText get() = findViewById(R.id.et_grp_name)
val Activity.tv_edit: TextView get() = findViewById(R.id.tv_edit)
val Activity.ll_search: LinearLayout get() = findViewById(R.id.ll_search)
val Activity.llAddParticipants: LinearLayout get() = findViewById(R.id.llAddParticipants)
val Activity.tv_description: TextView get() = findViewById(R.id.tv_description)
val Activity.ll_participants_group: LinearLayout get() = findViewById(R.id.ll_participants_group)
val Activity.tv_participants_group: TextView get() = findViewById(R.id.tv_participants_group)
val Activity.ll_data: LinearLayout get() = findViewById(R.id.ll_data)
val Activity.rv_participants: RecyclerView get() = findViewById(R.id.rv_participants)
val Activity.ll_no_data: LinearLayout get() = findViewById(R.id.ll_no_data)
val Activity.ll_btn_done: LinearLayout get() = findViewById(R.id.ll_btn_done)
/**
 * btn_done shares its name with the all filters property; the package imported decides which one a
 * screen uses.
 */
val Activity.btn_done: Button get() = findViewById(R.id.btn_done)
