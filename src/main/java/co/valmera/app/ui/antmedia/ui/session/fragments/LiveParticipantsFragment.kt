package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder

/**
 * The tutor's side panel in a live session: who is in the room, and whether a student's hand
 * raise has been accepted (a student on stage).
 */
class LiveParticipantsFragment : Fragment() {

    private var handraiseAccepted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_live_participants, container, false)
    }

    override fun onResume() {
        super.onResume()
        showParticipants()
    }

    /** Marks the stage as taken (a hand raise accepted) or free again. */
    fun setHandraiseAccepted(accepted: Boolean) {
        handraiseAccepted = accepted
        showParticipants()
    }

    private fun showParticipants() {
        val root = view ?: return
        root.findViewById<TextView>(R.id.tvLiveStageStatus)?.setText(
            if (handraiseAccepted) R.string.live_stage_taken else R.string.live_stage_free
        )
        val list = root.findViewById<LinearLayout>(R.id.llLiveParticipants) ?: return
        list.removeAllViews()
        SessionHolder.getParticipants().forEach { participant ->
            list.addView(TextView(root.context).apply { text = participant.name ?: "" })
        }
        root.findViewById<TextView>(R.id.tvLiveParticipantsEmpty)?.visibility =
            if (list.childCount == 0) View.VISIBLE else View.GONE
    }
}
