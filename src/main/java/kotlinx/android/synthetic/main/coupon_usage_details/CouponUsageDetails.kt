/*
 * Typed getters for the coupon_usage_details views. Each one calls findViewById on the activity on
 * every read, with no caching.
 */
package kotlinx.android.synthetic.main.coupon_usage_details

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of coupon_usage_details by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.emptyState: LinearLayout get() = findViewById(R.id.emptyState)
val Activity.redeemList: LinearLayout get() = findViewById(R.id.redeemList)
val Activity.tv_description: TextView get() = findViewById(R.id.tv_description)
val Activity.tv_title: TextView get() = findViewById(R.id.tv_title)
