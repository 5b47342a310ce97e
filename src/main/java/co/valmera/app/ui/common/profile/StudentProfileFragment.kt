package co.valmera.app.ui.common.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import co.valmera.app.R
import co.valmera.app.ui.common.home.HomeTabListFragment

/**
 * The student's Profile tab: the student's name and role over the profile's pages, with a search
 * that narrows the pages' rows, and a button to the home's menu.
 */
class StudentProfileFragment : ProfilePagesFragment() {

    /** What the student's profile tab asks of the student's home. */
    interface Callback {
        /** The student opened or closed the search; the home hands it back through expandSearch. */
        fun onSearchExpanded(isSearchExpanded: Boolean)

        /** The student typed in the search; the home hands it back through onBatchSearch. */
        fun onBatchSearch(name: String)

        /** The student tapped the menu button. */
        fun onHomeMenuClicked()
    }

    private var searchView: EditText? = null
    private var searchText = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callback = activity as? Callback
        searchView = view.findViewById<EditText>(R.id.et_profile_search).also {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val text = s?.toString().orEmpty()
                    if (callback != null) callback.onBatchSearch(text) else onBatchSearch(text)
                }
            })
        }
        view.findViewById<Button>(R.id.btn_profile_search).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                val expand = searchView?.visibility != View.VISIBLE
                if (callback != null) callback.onSearchExpanded(expand) else expandSearch(expand)
            }
        }
        view.findViewById<Button>(R.id.btn_profile_menu).apply {
            visibility = if (callback != null) View.VISIBLE else View.GONE
            setOnClickListener { callback?.onHomeMenuClicked() }
        }
        pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = onBatchSearch(searchText)
        })
    }

    override fun onDestroyView() {
        searchView = null
        super.onDestroyView()
    }

    /** Shows the search box, or hides it and shows all rows again. */
    fun expandSearch(isExpanded: Boolean) {
        val search = searchView ?: return
        search.visibility = if (isExpanded) View.VISIBLE else View.GONE
        if (isExpanded) search.requestFocus() else search.setText("")
    }

    /** Narrows the pages' rows to those holding the text. */
    fun onBatchSearch(name: String) {
        searchText = name
        shownPages().filterIsInstance<HomeTabListFragment>().forEach { it.filter(name) }
    }

    companion object {

        /** name, when not empty, shows until the profile loads; the profile is the signed-in user's. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(userId: Int, name: String?) =
            StudentProfileFragment().apply { arguments = Bundle().apply { putString(ARG_NAME, name) } }
    }
}
