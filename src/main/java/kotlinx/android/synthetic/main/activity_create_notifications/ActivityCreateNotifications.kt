/*
 * Typed findViewById getters for the create notification screen's views, from the title and text
 * fields to the recipient, attachment, landing and scheduling rows. Each property is looked up
 * anew on every read and nothing is stored. A read therefore needs the layout already set and
 * always yields the view that currently holds that id.
 */
package kotlinx.android.synthetic.main.activity_create_notifications

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import com.github.lzyzsd.circleprogress.DonutProgress

/** The views of activity_create_notifications by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.scroll_layout: ScrollView get() = findViewById(R.id.scroll_layout)
val Activity.et_notification_title: EditText get() = findViewById(R.id.et_notification_title)
val Activity.et_notification_text: EditText get() = findViewById(R.id.et_notification_text)
val Activity.cb_send_sms_homework_old: CheckBox get() = findViewById(R.id.cb_send_sms_homework_old)
val Activity.sms_unit_info_tv: TextView get() = findViewById(R.id.sms_unit_info_tv)
/**
 * DonutProgress comes from the circleprogress library; the id must name a view of that class in
 * the layout, or the cast fails.
 */
val Activity.donut_progress: DonutProgress get() = findViewById(R.id.donut_progress)
val Activity.ll_select_recipients: LinearLayout get() = findViewById(R.id.ll_select_recipients)
val Activity.iv_add_recipient: ImageView get() = findViewById(R.id.iv_add_recipient)
val Activity.rv_recipients: RecyclerView get() = findViewById(R.id.rv_recipients)
/**
 * Each read repeats the id search, so hold the value when setting several listeners on it.
 */
val Activity.iv_add_attachment: ImageView get() = findViewById(R.id.iv_add_attachment)
val Activity.tv_add_attachment: TextView get() = findViewById(R.id.tv_add_attachment)
/**
 * Declared as plain View, so callers get only View members without a cast.
 */
val Activity.layout_image_atttach: View get() = findViewById(R.id.layout_image_atttach)
val Activity.ll_image_resolution_correct: LinearLayout get() = findViewById(R.id.ll_image_resolution_correct)
val Activity.ll_image_resolution_incorrect: LinearLayout get() = findViewById(R.id.ll_image_resolution_incorrect)
val Activity.llLandingContainer: LinearLayout get() = findViewById(R.id.llLandingContainer)
val Activity.tvLanding: TextView get() = findViewById(R.id.tvLanding)
val Activity.tvChangeLanding: TextView get() = findViewById(R.id.tvChangeLanding)
/**
 * SwitchCompat from appcompat, not the framework Switch; isChecked gives its state.
 */
val Activity.sw_later_schedule: SwitchCompat get() = findViewById(R.id.sw_later_schedule)
val Activity.ll_schedule_later: LinearLayout get() = findViewById(R.id.ll_schedule_later)
val Activity.ll_btn_schedule_later: LinearLayout get() = findViewById(R.id.ll_btn_schedule_later)
val Activity.tv_data_time_schedule: TextView get() = findViewById(R.id.tv_data_time_schedule)
/**
 * b_done differs in name from the btn_done properties of other screens.
 */
val Activity.b_done: Button get() = findViewById(R.id.b_done)
