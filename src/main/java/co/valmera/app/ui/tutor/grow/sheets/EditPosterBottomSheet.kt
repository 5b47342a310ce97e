/*
 * Its inputs arrive as plain fields through newInstance and setListener; the listener must be set
 * before the view is made, because onCreateView asks it whether the user is premium. Save checks
 * the name, then the number, then hands the listener an edited copy and dismisses.
 */
package co.valmera.app.ui.tutor.grow.sheets

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Personalises a poster: the organisation's name and the phone number people reach it on (both
 * required, the number as 10 digits, a leading +91/91 allowed), and, on a premium plan, which
 * sections show. Saving hands the listener a copy of the poster without the hidden sections.
 */
class EditPosterBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onPosterSaved(posterItemModel: PosterItemModel, orgName: String, phone: String)
        fun isPremiumUser(): Boolean
    }

    private var listener: Listener? = null
    private var poster: PosterItemModel? = null
    private var orgName: String = ""
    private var phone: String = ""
    private var flags: EditPosterActivity.SectionFlags = EditPosterActivity.SectionFlags()

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // A missing listener counts as not premium, so the boxes are shown but locked.
        val premium = listener?.isPremiumUser() == true
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val etOrg = EditText(context).apply {
            id = R.id.et_poster_org_name
            setHint(R.string.grow_org_name)
            setText(orgName)
        }
        val etPhone = EditText(context).apply {
            id = R.id.et_poster_phone
            setHint(R.string.grow_phone)
            inputType = InputType.TYPE_CLASS_PHONE
            setText(phone)
        }
        // A non-premium user sees each section's current state but cannot change it, so saving
        // keeps the sections as they came.
        fun check(id: Int, text: Int, shown: Boolean) = CheckBox(context).apply {
            this.id = id
            setText(text)
            isChecked = shown
            isEnabled = premium
        }
        val cbHeading = check(R.id.cb_poster_heading, R.string.grow_show_heading, !flags.headingHidden)
        // One box stands for all three titles: it starts ticked when any title is shown, and
        // saving copies all three from the poster when ticked or clears all three when not. E.g.
        // only title2 hidden starts ticked.
        val cbTitles = check(R.id.cb_poster_titles, R.string.grow_show_titles, !(flags.title1Hidden && flags.title2Hidden && flags.title3Hidden))
        // Same rule for the four tips: ticked when any tip is shown, applied to all four on save.
        val cbTips = check(R.id.cb_poster_tips, R.string.grow_show_tips, !(flags.tip1Hidden && flags.tip2Hidden && flags.tip3Hidden && flags.tip4Hidden))
        root.addView(etOrg)
        root.addView(etPhone)
        root.addView(cbHeading)
        root.addView(cbTitles)
        root.addView(cbTips)
        if (!premium) root.addView(TextView(context).apply { setText(R.string.grow_premium_only) })
        root.addView(Button(context).apply {
            id = R.id.btn_poster_save
            setText(R.string.grow_save)
            setOnClickListener {
                val name = etOrg.text.toString().trim()
                val number = normalisePhone(etPhone.text.toString())
                // Checks run in order and stop at the first failure, so one error shows at a time:
                // empty name, then blank number, then a number normalisePhone rejects.
                when {
                    name.isEmpty() -> etOrg.error = getString(R.string.grow_org_name_required)
                    // Checked on the raw text so a blank field gets the required message rather
                    // than the invalid one.
                    etPhone.text.isNullOrBlank() -> etPhone.error = getString(R.string.grow_phone_required)
                    number == null -> etPhone.error = getString(R.string.grow_phone_invalid)
                    else -> {
                        // Without a poster, which only newInstance sets, Save does nothing and the
                        // sheet stays open.
                        val source = poster ?: return@setOnClickListener
                        listener?.onPosterSaved(edited(source, cbHeading.isChecked, cbTitles.isChecked, cbTips.isChecked), name, number)
                        dismiss()
                    }
                }
            }
        })
        return root
    }

    /**
     * A new model rather than the source changed in place, so the caller's poster keeps its
     * sections; an unticked box leaves those fields null, and only the fields listed here are
     * carried over.
     */
    private fun edited(source: PosterItemModel, heading: Boolean, titles: Boolean, tips: Boolean): PosterItemModel =
        PosterItemModel().also {
            it.id = source.id
            it.type = source.type
            it.app_icon = source.app_icon
            it.bgImage = source.bgImage
            it.heading = source.heading.takeIf { heading }
            it.title1 = source.title1.takeIf { titles }
            it.title2 = source.title2.takeIf { titles }
            it.title3 = source.title3.takeIf { titles }
            it.tip_1 = source.tip_1.takeIf { tips }
            it.tip_2 = source.tip_2.takeIf { tips }
            it.tip_3 = source.tip_3.takeIf { tips }
            it.tip_4 = source.tip_4.takeIf { tips }
        }

    fun show(tag: String, activity: FragmentActivity) = show(activity.supportFragmentManager, tag)

    companion object {
        /** The 10 digits of an Indian mobile number, with any +91/91/0 prefix, spaces or dashes dropped; null when it is not one. */
        fun normalisePhone(text: String): String? {
            // Keeps only digits, so "+91 98765-43210" becomes 919876543210, twelve digits.
            var digits = text.filter { it.isDigit() }
            // Only a 12-digit string loses a leading 91: 919876543210 gives 9876543210, while a
            // 10-digit number starting with 91 is kept whole.
            if (digits.length == 12 && digits.startsWith("91")) digits = digits.substring(2)
            // Runs after the 91 step, so 09876543210 gives 9876543210, but 0919876543210 (13
            // digits) matches neither step and is rejected.
            if (digits.length == 11 && digits.startsWith("0")) digits = digits.substring(1)
            // Any other length, such as 9 digits, gives null; the digits are not checked further,
            // so 1234567890 passes.
            return digits.takeIf { it.length == 10 }
        }

        // The only way to set the poster and prefilled values; a sheet made with the plain
        // constructor shows empty fields and cannot save.
        fun newInstance(posterItem: PosterItemModel, orgName: String, phone: String, sectionFlags: EditPosterActivity.SectionFlags) =
            EditPosterBottomSheet().apply {
                poster = posterItem
                this.orgName = orgName
                this.phone = phone
                flags = sectionFlags
            }
    }
}
