/*
 * Looks up the all filters screen's views by id on each access. The toolbar here resolves the same
 * R.id.toolbar as the other layouts' toolbar properties.
 */
package kotlinx.android.synthetic.main.activity_all_filters

import android.app.Activity
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R

/** The views of activity_all_filters by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.swipeRefreshLayoutAllFilters: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayoutAllFilters)
val Activity.rvAllFilters: RecyclerView get() = findViewById(R.id.rvAllFilters)
/**
 * Nothing is cached; keep the result in a local when it is used repeatedly.
 */
val Activity.btn_done: Button get() = findViewById(R.id.btn_done)
