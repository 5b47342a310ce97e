/*
 * Typed view lookups for the add or edit parent form. Every property read runs findViewById on the
 * activity's current content view and gets the first view with that id.
 */
package kotlinx.android.synthetic.main.activity_add_edit_parent

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** The views of activity_add_edit_parent by id, as the synthetic-view plugin gave them. */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tvBanner: TextView get() = findViewById(R.id.tvBanner)
val Activity.etName: EditText get() = findViewById(R.id.etName)
val Activity.etNumber: EditText get() = findViewById(R.id.etNumber)
val Activity.etEmail: EditText get() = findViewById(R.id.etEmail)
/**
 * Each id must belong to a view of the declared class, or the cast fails where the value is used.
 */
val Activity.mandatory_number: TextView get() = findViewById(R.id.mandatory_number)
val Activity.mandatory_email: TextView get() = findViewById(R.id.mandatory_email)
val Activity.llAddFromContacts: LinearLayout get() = findViewById(R.id.llAddFromContacts)
val Activity.btnSave: Button get() = findViewById(R.id.btnSave)
val Activity.btnCancel: Button get() = findViewById(R.id.btnCancel)
