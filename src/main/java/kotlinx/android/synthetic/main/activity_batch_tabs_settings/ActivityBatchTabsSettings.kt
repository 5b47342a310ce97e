package kotlinx.android.synthetic.main.activity_batch_tabs_settings

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The views of activity_batch_tabs_settings by id, as the synthetic-view plugin gave them. */
val Activity.rv_tabs_order: RecyclerView get() = findViewById(R.id.rv_tabs_order)
