/*
 * Typed getters for the views of the activity_create_notifications attachment row. They extend
 * View, not Activity, so each search covers only the receiver and the views inside it. Every read
 * calls findViewById again, so nothing is cached.
 */
package kotlinx.android.synthetic.main.activity_create_notifications.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import co.valmera.app.R

/** The views inside activity_create_notifications' attachment row, by id. */
val View.iv_attachment: ImageView get() = findViewById(R.id.iv_attachment)
val View.iv_attachment_type: ImageView get() = findViewById(R.id.iv_attachment_type)
val View.tv_attachment: TextView get() = findViewById(R.id.tv_attachment)
val View.iv_download_attachment: ImageView get() = findViewById(R.id.iv_download_attachment)
val View.pb_downloading: ProgressBar get() = findViewById(R.id.pb_downloading)
val View.iv_remove_attachment: ImageView get() = findViewById(R.id.iv_remove_attachment)
