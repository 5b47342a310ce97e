/*
 * Backs a multiple-choice list with two parallel lists: the NameId items, whose isSelected flags
 * hold the picks, and their names for the adapter. Clicks copy the list's check state into the
 * flags. showPicks copies the flags back into the list after each change. Adding a name ticks an
 * existing tag that matches, ignoring case; otherwise it appends a new one. Done returns the same
 * item objects, so added tags come back too.
 */
package co.valmera.app.ui.common.freeresources.selecttags

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity

/**
 * Picks tags from "param_selectable_list" (their isSelected flags preset the picks); with
 * PARAM_SHOW_ADD_OPTION a new tag can be typed in. Done returns the whole list, flags set, as
 * PARAM_ITEMS.
 */
class SelectTagsActivity : BaseActivity() {

    /**
     * items and names stay parallel: index i is the same tag in both and in the list's rows.
     */
    private val items = ArrayList<NameId>()
    private val names = ArrayList<String>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_tags)
        setTitle(R.string.select_tags)
        items.addAll(intent.getParcelableArrayListExtra<NameId>("param_selectable_list") ?: ArrayList())
        list = findViewById(R.id.lv_select_tags)
        items.forEach { names.add(it.getName().orEmpty()) }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, names)
        list.adapter = adapter
        // Must follow setting the adapter, since check state is per row of the attached list.
        showPicks()
        // The ListView toggles the row's check before this callback runs, so the flag takes the
        // new state.
        list.setOnItemClickListener { _, _, position, _ -> items[position].setIsSelected(list.isItemChecked(position)) }

        findViewById<View>(R.id.ll_select_tags_add).visibility =
            if (intent.getBooleanExtra("PARAM_SHOW_ADD_OPTION", false)) View.VISIBLE else View.GONE
        val newTag = findViewById<EditText>(R.id.et_select_tags_new)
        findViewById<Button>(R.id.btn_select_tags_add).setOnClickListener {
            val name = newTag.text.toString().trim()
            if (name.isEmpty()) return@setOnClickListener
            // Typing "maths" when "Maths" exists ticks "Maths" instead of adding a second tag.
            val same = items.firstOrNull { it.getName().equals(name, ignoreCase = true) }
            // A new tag has no id yet; the backend makes it when the folder is saved.
            (same ?: NameId(0, name).also {
                items.add(it)
                names.add(name)
            }).setIsSelected(true)
            newTag.setText("")
            adapter.notifyDataSetChanged()
            // Re-applies the checks after the data change, so a newly added row shows as ticked.
            showPicks()
        }
        findViewById<Button>(R.id.btn_select_tags_done).setOnClickListener {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", items))
            finish()
        }
    }

    private fun showPicks() {
        items.forEachIndexed { index, item -> list.setItemChecked(index, item.isSelected()) }
    }
}
