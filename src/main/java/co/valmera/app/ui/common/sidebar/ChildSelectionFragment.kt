/*
 * Shows one tappable row per child passed in the arguments, plus an add button. It reports the
 * choice through two lambdas the caller sets with setCallbacks. The lambdas are plain fields, not
 * saved state, so they must be set before the sheet is created. A sheet the system recreates comes
 * back without them and dismisses itself in onCreate.
 */
package co.valmera.app.ui.common.sidebar

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A parent picks which child (from "param_list") the app shows, or asks to link another; the drawer's callbacks act on it. */
class ChildSelectionFragment : BottomSheetDialogFragment() {

    private var onChildSelected: ((StudentBaseModel) -> Unit)? = null
    private var onAddChild: (() -> Unit)? = null

    fun setCallbacks(onChildSelected: (StudentBaseModel) -> Unit, onAddChild: () -> Unit) {
        this.onChildSelected = onChildSelected
        this.onAddChild = onAddChild
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without its callbacks: nothing could take the choice.
        if (onChildSelected == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_shell_choices, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tv_shell_choices_title).setText(R.string.shell_child_selection_title)
        val rows = view.findViewById<LinearLayout>(R.id.ll_shell_choices)
        // Arguments with no list give a sheet with only the add button.
        val children = arguments?.getParcelableArrayList<StudentBaseModel>(PARAM_LIST).orEmpty()
        children.forEach { child ->
            rows.addView(row(listOfNotNull(child.name, child.mobile?.takeIf { it.isNotEmpty() }).joinToString("\n")).apply {
                setOnClickListener { onChildSelected?.invoke(child) }
            })
        }
        view.findViewById<Button>(R.id.btn_shell_choices_action).apply {
            setText(R.string.shell_child_selection_add)
            visibility = View.VISIBLE
            setOnClickListener { onAddChild?.invoke() }
        }
    }

    /**
     * Padding is 20dp at the sides and 14dp above and below, converted to pixels by density; at
     * density 2.0 that is 40 and 28 pixels. The theme's selectableItemBackground gives the row its
     * press feedback.
     */
    private fun row(text: String) = TextView(requireContext()).apply {
        this.text = text
        val dp = resources.displayMetrics.density
        setPadding((20 * dp).toInt(), (14 * dp).toInt(), (20 * dp).toInt(), (14 * dp).toInt())
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    companion object {
        private const val PARAM_LIST = "param_list"

        fun getTag(): String = "ChildSelectionFragment"
    }
}
