/*
 * Lists recommended faculty by name, one row each, in the item_course_tab layout; tapping a row
 * hands that faculty to the listener to add. The list passed to the constructor is the one shown,
 * and setFaculties empties and refills it in place, so the caller's list changes too.
 */
package co.valmera.app.ui.common.videostore.adapters.faculties

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.RecommendedFacultyModel

/** Tutors of the org to add to a course's faculty; a tap asks to add one. */
class RecommendedFacultiesAdapter(
    private val faculties: ArrayList<RecommendedFacultyModel>,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onAddRecommendedFaculty(recommendedFacultyModel: RecommendedFacultyModel)
    }

    fun setFaculties(list: ArrayList<RecommendedFacultyModel>) {
        faculties.clear()
        faculties.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_course_tab, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val faculty = faculties[position]
        // The views are looked up on every bind, since the holder is a bare anonymous ViewHolder
        // that keeps no references.
        holder.itemView.findViewById<TextView>(R.id.tv_course_tab_item).text = faculty.name
        holder.itemView.setOnClickListener { listener.onAddRecommendedFaculty(faculty) }
    }

    override fun getItemCount() = faculties.size
}
