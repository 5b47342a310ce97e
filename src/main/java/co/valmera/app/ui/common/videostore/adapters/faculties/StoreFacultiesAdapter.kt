/*
 * Lists a course's faculty with name and mobile number, and shows a remove button only on rows
 * whose canRemove is 1. Pages arrive through setFaculties, which either replaces or extends the
 * list given at construction. The names property gives the current names in list order. A remove
 * tap reaches the listener together with the row's position.
 */
package co.valmera.app.ui.common.videostore.adapters.faculties

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel

/** A course's faculty; those the viewer may remove have a remove button. */
class StoreFacultiesAdapter(
    private val faculties: ArrayList<FacultiesInfoModel>,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onRemoveFacultyClick(facultiesInfoModel: FacultiesInfoModel, position: Int)
    }

    /** A refreshed page replaces the list; a later one is added to it. */
    fun setFaculties(refreshed: Boolean, list: ArrayList<FacultiesInfoModel>) {
        // Example: a refresh with 10 items leaves 10 rows; a further page of 10 then makes 20.
        if (refreshed) faculties.clear()
        faculties.addAll(list)
        notifyDataSetChanged()
    }

    val names: List<String?> get() = faculties.map { it.name }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_store_faculty, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val faculty = faculties[position]
        holder.itemView.findViewById<TextView>(R.id.tv_faculty_name).text = faculty.name
        holder.itemView.findViewById<TextView>(R.id.tv_faculty_mobile).text = faculty.mobile
        holder.itemView.findViewById<View>(R.id.tv_remove_faculty).apply {
            visibility = if (faculty.canRemove == 1) View.VISIBLE else View.GONE
            // The position is read at tap time, so it follows rows that moved since binding;
            // RecyclerView gives -1 (NO_POSITION) for a row no longer in the adapter.
            setOnClickListener { listener.onRemoveFacultyClick(faculty, holder.adapterPosition) }
        }
    }

    override fun getItemCount() = faculties.size
}
