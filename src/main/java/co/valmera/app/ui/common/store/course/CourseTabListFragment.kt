/*
 * Shows one course tab as a plain list: loadData asks CourseApi.tabItems for the course, the
 * subclass's tab name and an optional folder, then fills items from the answer's data array. The
 * adapter binds straight from that shared list, so each answer clears and refills it, notifies the
 * adapter and toggles the empty label. One request runs at a time, because a new load and
 * onDestroyView both dispose the previous one. Subclasses set tab, may override folderId and
 * onItemClicked, and are built with withCourse so the course id is in the arguments.
 */
package co.valmera.app.ui.common.store.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseFragment
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** A course tab that lists its items (each a "name") from the backend; a tap on one goes to onItemClicked. */
abstract class CourseTabListFragment : BaseFragment() {

    /** The tab's name for the backend: content, announcements, students, updates or live. */
    abstract val tab: String

    /**
     * -1 when the fragment has no arguments; Bundle.getInt gives 0 when arguments exist but lack
     * the key.
     */
    protected val courseId: Int get() = arguments?.getInt(ARG_COURSE_ID) ?: -1

    /**
     * Passed to tabItems as null unless a subclass overrides it.
     */
    protected open val folderId: Int? get() = null

    /**
     * The adapter reads this list directly, so it is refilled in place rather than replaced.
     */
    val items = ArrayList<JsonObject>()
    /**
     * Set by the first successful answer and never reset; isDataLoaded reports it.
     */
    private var loaded = false
    private var call: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_course_tab_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_course_tab_items).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ItemsAdapter()
        }
        loadData()
    }

    override fun isDataLoaded() = loaded

    override fun loadData() {
        // Must run while attached, since requireContext throws otherwise.
        val dataManager = (requireContext().applicationContext as ValmeraApplication).appComponent.dataManager()
        // Drops any earlier request so an older answer cannot overwrite a newer one.
        call?.dispose()
        call = dataManager.api(CourseApi::class.java).tabItems(dataManager.bearer(), courseId, tab, folderId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answer ->
                loaded = true
                // Clearing first makes a reload replace the rows instead of appending; a missing
                // data array leaves the list empty and shows the empty label.
                items.clear()
                answer.getAsJsonArray("data")?.forEach { items.add(it.asJsonObject) }
                // Skipped once the view is gone, leaving only items and loaded updated.
                view?.let { root ->
                    root.findViewById<RecyclerView>(R.id.rv_course_tab_items).adapter?.notifyDataSetChanged()
                    root.findViewById<View>(R.id.tv_course_tab_empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            }, { showMessage(RetrofitException.from(it).errorMessage ?: it.message) })
    }

    override fun onDestroyView() {
        // Disposed before the view goes so its answer cannot touch a destroyed layout.
        call?.dispose()
        super.onDestroyView()
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    protected open fun onItemClicked(item: JsonObject) {}

    private inner class ItemsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_course_tab, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Shows empty text when the item has no name.
            holder.itemView.findViewById<TextView>(R.id.tv_course_tab_item).text = item.get("name")?.asString
            holder.itemView.setOnClickListener { onItemClicked(item) }
        }

        override fun getItemCount() = items.size
    }

    companion object {
        const val ARG_COURSE_ID = "PARAM_COURSE_ID"

        /**
         * Puts the course id, then runs extra on the same Bundle so callers can add their own
         * keys; any arguments set earlier are replaced, and the fragment itself is returned for
         * chaining.
         */
        fun <T : CourseTabListFragment> T.withCourse(courseId: Int, extra: Bundle.() -> Unit = {}): T = apply {
            arguments = Bundle().apply {
                putInt(ARG_COURSE_ID, courseId)
                extra()
            }
        }
    }
}
