/*
 * Typed getters for the activity_sms_recharge views. Most are TextViews, with one LinearLayout and
 * one Button. Each read searches the activity's view tree by id again, and the layout must be set
 * as content first.
 */
package kotlinx.android.synthetic.main.activity_sms_recharge

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of activity_sms_recharge by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tv_sms_left_text: TextView get() = findViewById(R.id.tv_sms_left_text)
val Activity.tv_sms_left: TextView get() = findViewById(R.id.tv_sms_left)
val Activity.tv_min_sms: TextView get() = findViewById(R.id.tv_min_sms)
/**
 * tv_min_sms, tv_min_sms_2x and tv_min_sms_5x are separate ids. The getters don't tie their texts
 * together, so any relation between them is kept by the caller.
 */
val Activity.tv_min_sms_2x: TextView get() = findViewById(R.id.tv_min_sms_2x)
val Activity.tv_min_sms_5x: TextView get() = findViewById(R.id.tv_min_sms_5x)
val Activity.tv_sms_units: TextView get() = findViewById(R.id.tv_sms_units)
val Activity.tv_clear: TextView get() = findViewById(R.id.tv_clear)
val Activity.tv_note: TextView get() = findViewById(R.id.tv_note)
val Activity.totalText: TextView get() = findViewById(R.id.totalText)
val Activity.tv_total_sms: TextView get() = findViewById(R.id.tv_total_sms)
val Activity.tv_subtotal_sms: TextView get() = findViewById(R.id.tv_subtotal_sms)
/**
 * gstText and tv_gst_sms are found from the whole window, not through llGst. Hiding llGst changes
 * what is visible, but these getters still return the views.
 */
val Activity.llGst: LinearLayout get() = findViewById(R.id.llGst)
val Activity.gstText: TextView get() = findViewById(R.id.gstText)
val Activity.tv_gst_sms: TextView get() = findViewById(R.id.tv_gst_sms)
val Activity.tv_price: TextView get() = findViewById(R.id.tv_price)
val Activity.btn_pay: Button get() = findViewById(R.id.btn_pay)
