/*
 * Builds its rows in code from a list of options, which may arrive before or after the view
 * exists. Once the view is there, setOptions rebuilds the rows; before that, onCreateView uses the
 * stored list.
 */
package co.valmera.app.ui.common.bottomsheet

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Asks where an upload comes from: one row per option, each with its icon; a tap tells the listener and closes. */
class UploadTypeBottomSheet(
    private val manager: FragmentManager? = null,
    private val listener: BottomSheetListener? = null,
    private val cancelable: Boolean = true
) : BottomSheetDialogFragment() {

    private var options: List<MyBottomSheetDTO> = emptyList()
    private var list: LinearLayout? = null

    fun setOptions(options: List<MyBottomSheetDTO>) {
        this.options = options
        list?.let { fill(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without its options and listener: nothing could take the choice.
        if (listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Applied on every view creation. With false, back and outside taps no longer close the
        // sheet.
        isCancelable = cancelable
        val layout = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        list = layout
        fill(layout)
        return layout
    }

    private fun fill(layout: LinearLayout) {
        // Clearing first lets a second call replace the rows instead of adding to them.
        layout.removeAllViews()
        // 16 dp in pixels, truncated: at density 2.0 the padding is 32 px, and at 1.5 it is 24.
        val pad = (16 * layout.resources.displayMetrics.density).toInt()
        for (option in options) {
            layout.addView(TextView(layout.context).apply {
                text = option.title
                gravity = Gravity.CENTER_VERTICAL
                compoundDrawablePadding = pad
                setCompoundDrawablesWithIntrinsicBounds(option.icon, 0, 0, 0)
                setPadding(pad, pad, pad, pad)
                setOnClickListener {
                    // The sheet closes before the listener runs. The listener gets the tag the
                    // sheet was shown with, which may be null.
                    dismiss()
                    listener?.onBottomSheetItemSelected(option, this@UploadTypeBottomSheet.tag)
                }
            })
        }
    }
}
