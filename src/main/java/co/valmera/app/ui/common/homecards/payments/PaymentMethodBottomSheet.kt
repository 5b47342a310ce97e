/*
 * Shows a bottom sheet that lists a checkout's payment methods and passes the tapped one to the
 * listener. The listener and the list come through the constructor, not through arguments, so a
 * sheet the system recreates has neither, and onCreate closes it. onViewCreated fills the shared
 * choices layout with one text row per method. If the list is null or empty, it shows a single
 * message row instead. label builds each row's text and row builds its view.
 */
package co.valmera.app.ui.common.homecards.payments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.ui.common.homecards.GatewayMethodListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale

/** Lists the payment methods a checkout offers; tapping one hands it to the listener and closes the sheet. */
class PaymentMethodBottomSheet(
    private val listener: GatewayMethodListener? = null,
    private val methods: ArrayList<GatewayMethodModel>? = null
) : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without its listener: nothing could take the choice.
        if (listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_shell_choices, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tv_shell_choices_title).setText(R.string.shell_payment_methods_title)
        val rows = view.findViewById<LinearLayout>(R.id.ll_shell_choices)
        val offered = methods.orEmpty()
        // The message row gets no click listener, so tapping it does nothing and the sheet stays
        // open.
        if (offered.isEmpty()) {
            rows.addView(row(getString(R.string.shell_payment_methods_empty)))
        }
        offered.forEach { method ->
            rows.addView(row(label(method)).apply {
                setOnClickListener {
                    // The listener gets the method before the sheet closes.
                    listener?.onGatewayMethodSelected(method)
                    dismiss()
                }
            })
        }
    }

    /** The method's name, with the gateway that serves it, e.g. "UPI (razorpay)". */
    private fun label(method: GatewayMethodModel): String {
        // With no methodCode, the label is just the gateway code, or empty if that is null too.
        // methodCode "card" with no gateway gives "CARD". Locale.ROOT keeps the uppercasing the
        // same whatever the device language.
        val name = method.methodCode?.uppercase(Locale.ROOT) ?: return method.gatewayCode.orEmpty()
        return if (method.gatewayCode.isNullOrEmpty()) name else "$name (${method.gatewayCode})"
    }

    private fun row(text: String) = TextView(requireContext()).apply {
        this.text = text
        // The padding is given in dp and turned into pixels: at density 2.0 it is 40 px across and
        // 28 px down.
        val dp = resources.displayMetrics.density
        setPadding((20 * dp).toInt(), (14 * dp).toInt(), (20 * dp).toInt(), (14 * dp).toInt())
        val outValue = TypedValue()
        // Uses the theme's selectable background so rows show touch feedback. The true argument
        // follows references down to a final resource id.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }
}
