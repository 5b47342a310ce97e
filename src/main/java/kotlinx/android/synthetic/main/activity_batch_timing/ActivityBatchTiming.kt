package kotlinx.android.synthetic.main.activity_batch_timing

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import com.google.android.material.tabs.TabLayout

/** The views of activity_batch_timing by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tab_layout: TabLayout get() = findViewById(R.id.tab_layout)
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
