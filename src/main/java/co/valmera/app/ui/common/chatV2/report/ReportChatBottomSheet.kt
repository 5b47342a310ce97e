/*
 * Shows a bottom sheet with one checkbox per reason in the model and a free-text box. On submit it
 * hands the ticked reason ids and the trimmed text to the listener. Each checkbox carries its
 * reason id in its tag, which is read back on submit. The sheet refuses to submit with nothing
 * ticked and dismisses itself once the report has been passed on.
 */
package co.valmera.app.ui.common.chatV2.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ReportChatModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Reporting a chat: the reasons to tick and the user's words. */
class ReportChatBottomSheet(private val model: ReportChatModel? = null, private val listener: ReportListener? = null) : BottomSheetDialogFragment() {

    interface ReportListener {
        fun reportAbusiveChat(reasons: ArrayList<Int>, description: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without its reasons and listener: nothing could take the report.
        if (listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_report_chat, container, false)
        val list = view.findViewById<LinearLayout>(R.id.llReportReasons)
        // A missing model gives no checkboxes, so pressing the button can only bring up the prompt
        // to choose a reason.
        val boxes = model?.reasons.orEmpty().map { reason ->
            CheckBox(requireContext()).apply {
                text = reason.text
                tag = reason.id
                list.addView(this)
            }
        }
        view.findViewById<Button>(R.id.btnReportChat).setOnClickListener {
            // Only ticked boxes count, in the order they were added to the layout.
            val reasons = ArrayList(boxes.filter { it.isChecked }.map { it.tag as Int })
            if (reasons.isEmpty()) {
                Toast.makeText(requireContext(), R.string.chat_choose_reason, Toast.LENGTH_SHORT).show()
            } else {
                // The description may be empty; only the reasons are required.
                listener?.reportAbusiveChat(reasons, view.findViewById<EditText>(R.id.etReportDescription).text.toString().trim())
                dismiss()
            }
        }
        return view
    }
}
