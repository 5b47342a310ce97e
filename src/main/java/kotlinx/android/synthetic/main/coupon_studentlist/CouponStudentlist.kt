package kotlinx.android.synthetic.main.coupon_studentlist

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of coupon_studentlist by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.emptyStateStudent: LinearLayout get() = findViewById(R.id.emptyStateStudent)
val Activity.selectedCount: TextView get() = findViewById(R.id.selectedCount)
