package co.valmera.app.ui.common.chat.filters

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity

/**
 * The recipients' filters: the kinds of user to show. Ticks go into the maps the screen holds,
 * which then fetches again.
 */
class RecipientFilterHelper(
    private val recipientsList: ArrayList<UserType>,
    private val batchesList: ArrayList<UserType>,
    private val coursesList: ArrayList<UserType>,
    private val appDownloads: AppDownloads?,
    private val recipientsMap: HashMap<Int, UserType>,
    private val batchesMap: HashMap<Int, UserType>,
    private val coursesMap: HashMap<Int, UserType>,
    private val appDownloadsMap: HashMap<Int, UserType>
) : DialogFragment() {

    constructor() : this(ArrayList(), ArrayList(), ArrayList(), null, HashMap(), HashMap(), HashMap(), HashMap())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without the screen's lists and maps: nothing to tick or apply.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = recipientsList.map { it.name.orEmpty() }.toTypedArray()
        val checked = recipientsList.map { recipientsMap.containsKey(it.id) }.toBooleanArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.chat_filter_title)
            .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.chat_apply) { _, _ ->
                recipientsMap.clear()
                recipientsList.forEachIndexed { index, type -> if (checked[index]) recipientsMap[type.id] = type }
                (activity as? SelectRecipientActivity)?.applyFilterLists(
                    recipientsList, batchesList, coursesList, appDownloads?.list ?: ArrayList(),
                    recipientsMap, batchesMap, coursesMap, appDownloadsMap
                )
            }
            .setNegativeButton(R.string.home_lists_cancel, null)
            .create()
    }

    /** The filters open no screens of their own, so no result is theirs. */
    @Deprecated("Results of screens the filters open; they open none")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
