package kotlinx.android.synthetic.main.activity_category_listing

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The views of activity_category_listing by id, as the synthetic-view plugin gave them. */
val Activity.et_search: EditText get() = findViewById(R.id.et_search)
val Activity.rv_categories: RecyclerView get() = findViewById(R.id.rv_categories)
val Activity.sv_category_listing: FrameLayout get() = findViewById(R.id.sv_category_listing)
