package kotlinx.android.synthetic.main.activity_online_batch_settings

import android.app.Activity
import android.widget.LinearLayout
import co.valmera.app.R

/** The views of activity_online_batch_settings by id, as the synthetic-view plugin gave them. */
val Activity.ll_reorder_tabs: LinearLayout get() = findViewById(R.id.ll_reorder_tabs)
val Activity.ll_delete: LinearLayout get() = findViewById(R.id.ll_delete)
