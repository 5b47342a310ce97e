/*
 * Holds non-null videos filled page by page through updateList, binds one row per video, and
 * forwards each row's buttons to the listener with that video's title and URLs. A tap on the row
 * opens the player straight from the adapter, adding the listener's course id when there is one.
 * Without a listener the buttons do nothing, but a tap still plays.
 */
package co.valmera.app.ui.tutor.grow.videos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoList
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity

/** My videos: a tap plays the video; each row shares (WhatsApp or any app), downloads or deletes it. */
class VideoListAdapter : RecyclerView.Adapter<VideoListAdapter.Holder>() {

    interface VideoListAdapterListener {
        fun onDelete(videoId: String)
        fun onShare(isForWhatsapp: Boolean, title: String?, downloadUrl: String?, shareUrl: String?)
        fun onDownload(title: String?, downloadUrl: String?, shareUrl: String?)
        fun getCourseId(): Int?
    }

    private val videos = ArrayList<VideoList.Video>()
    private var listener: VideoListAdapterListener? = null

    fun setListener(listener: VideoListAdapterListener) {
        this.listener = listener
    }

    /** Adds a page; toClear drops the pages shown before (a first page). */
    fun updateList(list: ArrayList<VideoList.Video?>?, toClear: Boolean) {
        // A first page replaces the list, later pages append; every update redraws the whole list.
        if (toClear) videos.clear()
        // Null entries and a null list are dropped, so a null list with toClear just empties it.
        list?.filterNotNull()?.let { videos.addAll(it) }
        notifyDataSetChanged()
    }

    fun clear() {
        videos.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = videos.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_video_title)
        val whatsapp: Button = view.findViewById(R.id.btn_video_whatsapp)
        val share: Button = view.findViewById(R.id.btn_video_share)
        val download: Button = view.findViewById(R.id.btn_video_download)
        val delete: Button = view.findViewById(R.id.btn_video_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_grow_video, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val video = videos[position]
        holder.title.text = video.videoTitle
        // Listeners are set on each bind, so a recycled row always acts on the video now at its
        // position.
        holder.itemView.setOnClickListener {
            val context = it.context
            context.startActivity(
                GrowVideoPlayActivity.createIntent(context, MyVideoTemplateModel.of(video), "SOURCE_SCREEN_MY_VIDEOS")
                    .apply { listener?.getCourseId()?.let { id -> putExtra("PARAM_COURSE_ID", id) } }
            )
        }
        // WhatsApp and the any-app button call the same method, told apart by the first argument.
        holder.whatsapp.setOnClickListener { listener?.onShare(true, video.videoTitle, video.videoUrl, video.shareUrl) }
        holder.share.setOnClickListener { listener?.onShare(false, video.videoTitle, video.videoUrl, video.shareUrl) }
        holder.download.setOnClickListener { listener?.onDownload(video.videoTitle, video.videoUrl, video.shareUrl) }
        // A video without an id cannot be deleted; the tap is ignored.
        holder.delete.setOnClickListener { video.videoId?.let { id -> listener?.onDelete(id) } }
    }
}
