/*
 * Reads every phone-number row of the contacts provider once, during onCreate on the calling
 * thread, into a list of name and number pairs ordered by display name. It then shows them in the
 * shared shell list layout. The list's positions match that pair list, so a tap returns the pair
 * at the same index and closes the screen.
 */
package co.valmera.app.ui.tutor.studentDetails.addparent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.view.View
import android.widget.ProgressBar
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * The phone's contacts with a number; picking one returns its "name" and "number" as the result.
 * Without access to the contacts the list stays empty.
 */
class AddParentFromContactsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.pick_contact)
        // The read finishes before the screen shows, so the layout's progress bar is never needed.
        findViewById<ProgressBar>(R.id.pb_shell_list).visibility = View.GONE
        val contacts = readContacts()
        findViewById<TextView>(R.id.tv_shell_list_empty).visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ListView>(R.id.lv_shell_list).apply {
            // Each row shows the name above its number.
            adapter = ArrayAdapter(this@AddParentFromContactsActivity, android.R.layout.simple_list_item_1,
                contacts.map { "${it.first}\n${it.second}" })
            setOnItemClickListener { _, _, position, _ ->
                setResult(RESULT_OK, Intent().putExtra("name", contacts[position].first).putExtra("number", contacts[position].second))
                finish()
            }
        }
    }

    /**
     * Each row is one phone number, so a contact with two numbers appears twice. A missing name or
     * number becomes an empty string, and a null cursor gives an empty list.
     */
    private fun readContacts(): List<Pair<String, String>> = try {
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        )?.use { cursor ->
            val list = ArrayList<Pair<String, String>>()
            while (cursor.moveToNext()) list.add((cursor.getString(0) ?: "") to (cursor.getString(1) ?: ""))
            list
        } ?: emptyList()
    } catch (e: SecurityException) {
        emptyList()
    }

    companion object {
        /** forParent: the contact picked is to be a student's parent. */
        @Suppress("UNUSED_PARAMETER")
        fun createIntent(context: Context, forParent: Boolean): Intent =
            Intent(context, AddParentFromContactsActivity::class.java)
    }
}
