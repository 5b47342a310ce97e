/*
 * Builds its content in code from a list of strings kept in its arguments, with no layout file.
 * newInstance stores the list, turning null into an empty list. onCreateView adds one padded
 * TextView per line, so an empty list shows an empty sheet.
 */
package co.valmera.app.ui.common.notifications.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** What an SMS of the notification costs: the backend's notes, one a line. */
class SmsInfoBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        // 16dp in pixels. At density 2.0 this is 32px at the sides and 16px above and below each
        // line.
        val pad = (16 * resources.displayMetrics.density).toInt()
        for (line in arguments?.getStringArrayList(ARG_MESSAGES).orEmpty()) {
            layout.addView(TextView(inflater.context).apply {
                text = line
                setPadding(pad, pad / 2, pad, pad / 2)
            })
        }
        return layout
    }

    companion object {
        private const val ARG_MESSAGES = "messages"

        fun newInstance(messages: List<String>?) = SmsInfoBottomSheet().apply {
            arguments = Bundle().apply { putStringArrayList(ARG_MESSAGES, ArrayList(messages.orEmpty())) }
        }
    }
}
