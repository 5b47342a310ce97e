package kotlinx.android.synthetic.main.activity_profile_picture_viewing

import android.app.Activity
import android.widget.ImageView
import co.valmera.app.R

/** The views of activity_profile_picture_viewing by id, as the synthetic-view plugin gave them. */
val Activity.civUserImage: ImageView get() = findViewById(R.id.civUserImage)
