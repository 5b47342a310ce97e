/*
 * Typed getters for the activity_recommend_course views. Each one repeats the activity's
 * findViewById on every read and casts to the declared class. The layout must already be the
 * activity's content before any of them is used.
 */
package kotlinx.android.synthetic.main.activity_recommend_course

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import com.github.lzyzsd.circleprogress.DonutProgress

/** The views of activity_recommend_course by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.rv_recipients: RecyclerView get() = findViewById(R.id.rv_recipients)
val Activity.iv_add_recipient: ImageView get() = findViewById(R.id.iv_add_recipient)
val Activity.et_recommend_title: EditText get() = findViewById(R.id.et_recommend_title)
val Activity.et_recommend_text: EditText get() = findViewById(R.id.et_recommend_text)
/**
 * The only type here from outside the platform and AndroidX. The getter compiles only while the
 * circleprogress library is a dependency.
 */
val Activity.donut_progress: DonutProgress get() = findViewById(R.id.donut_progress)
val Activity.cb_send_sms: CheckBox get() = findViewById(R.id.cb_send_sms)
val Activity.b_done: Button get() = findViewById(R.id.b_done)
