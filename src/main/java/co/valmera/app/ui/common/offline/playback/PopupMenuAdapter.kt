package co.valmera.app.ui.common.offline.playback

import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * The click listener of a player's popup menu, whose item views have the ids baseId + index: a
 * click marks the item chosen, hands its option (looked up by index) to onSelected and closes the
 * popup.
 */
class PopupMenuAdapter<T : Any>(
    private val optionAt: (Int) -> T?,
    private val onSelected: (T?) -> Unit,
    private val baseId: Int,
    private val popup: PopupWindow?
) : View.OnClickListener {

    override fun onClick(view: View) {
        (view.parent as? ViewGroup)?.let { menu ->
            for (i in 0 until menu.childCount) menu.getChildAt(i).isSelected = false
        }
        view.isSelected = true
        onSelected(optionAt(view.id - baseId))
        popup?.dismiss()
    }
}
