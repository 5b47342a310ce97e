package kotlinx.android.synthetic.main.activity_content

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of activity_content by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
