/*
 * Builds its four options in code rather than from a layout and reports clicks to the host
 * activity, which must implement Listener. Each option dismisses the sheet first and then calls
 * back, so the host acts with the sheet already gone.
 */
package co.valmera.app.ui.tutor.grow.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The ways to take a personalised poster out: download it, or share it to WhatsApp, Facebook or any app. */
class DownloadAndShareBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onDownloadClicked()
        fun shareToWhatsApp()
        fun shareToFacebook()
        fun shareMore()
    }

    /**
     * Read anew at each click, so it follows the current activity; a host that is not a Listener
     * makes a click only dismiss the sheet.
     */
    private val listener: Listener? get() = activity as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16dp in pixels: at density 2.0 the sheet gets 32px padding, and each option half of that
        // above and below.
        val pad = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            fun option(id: Int, text: Int, action: (Listener) -> Unit) = addView(TextView(context).apply {
                this.id = id
                setText(text)
                setPadding(0, pad / 2, 0, pad / 2)
                setOnClickListener {
                    dismiss()
                    listener?.let(action)
                }
            })
            option(R.id.grow_sheet_download, R.string.grow_download) { it.onDownloadClicked() }
            option(R.id.grow_sheet_whatsapp, R.string.grow_share_whatsapp) { it.shareToWhatsApp() }
            option(R.id.grow_sheet_facebook, R.string.grow_share_facebook) { it.shareToFacebook() }
            option(R.id.grow_sheet_more, R.string.grow_share_more) { it.shareMore() }
        }
    }

    /**
     * Shows the sheet in the activity's fragment manager under the given tag.
     */
    fun show(tag: String, activity: FragmentActivity) = show(activity.supportFragmentManager, tag)

    companion object {
        fun newInstance(): DownloadAndShareBottomSheet = DownloadAndShareBottomSheet()
    }
}
