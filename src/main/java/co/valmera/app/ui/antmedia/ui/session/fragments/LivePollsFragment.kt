/*
 * Reads the running poll from LiveSessionActivity and rebuilds the panel from scratch on each
 * resume and after a tutor starts the poll. Without a created poll, only the empty message shows.
 * Option taps go to the activity. The start button is added only when the session is a tutor's and
 * the poll repository reports no poll started.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import kotlin.math.roundToInt

/**
 * The live session's poll panel: the running poll's question and options with their results so
 * far; tapping an option answers the poll. The tutor starts a poll that has not been put to the
 * students yet.
 */
class LivePollsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_live_polls, container, false)
    }

    override fun onResume() {
        super.onResume()
        showPoll()
    }

    /**
     * Clears the options before anything else, so repeated calls never duplicate buttons; returns
     * early when the view, a LiveSessionActivity host or a layout view is missing.
     */
    private fun showPoll() {
        val root = view ?: return
        val activity = activity as? LiveSessionActivity ?: return
        val poll = LiveSessionActivity.getCreatedPollData(activity)
        val options = root.findViewById<LinearLayout>(R.id.llLivePollOptions) ?: return
        options.removeAllViews()
        val question = root.findViewById<TextView>(R.id.tvLivePollQuestion) ?: return
        if (poll == null) {
            question.setText(R.string.live_polls_empty)
            return
        }
        question.text = poll.question ?: ""
        poll.optionList?.forEach { option ->
            options.addView(Button(root.context).apply {
                // The percent is rounded to the nearest whole number, so 66.6 shows as 67.
                text = getString(R.string.live_poll_option, option.name ?: "", option.text, option.percent.roundToInt())
                setOnClickListener { activity.onPollOptionSelected(option) }
            })
        }
        if (activity.isTutorSession() && !activity.getPollRepository().isPollStarted()) {
            options.addView(Button(root.context).apply {
                setText(R.string.live_poll_start)
                setOnClickListener {
                    activity.onPollStartConfirmed(true, activity)
                    // Redraws at once, so the start button is left out if the repository now
                    // reports the poll started.
                    showPoll()
                }
            })
        }
    }
}
