package co.valmera.app.ui.common.userprofile.editparent

import android.content.Intent
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.common.home.HomeTabRow
import co.valmera.app.ui.common.home.UserProfile

/**
 * The profile's rows for a student's parents: one per parent, which opens the parent's details to
 * edit, and one to add a parent. The page reloads when the user comes back from that screen.
 */
object ParentRows {

    private var opened = false

    fun of(fragment: Fragment, profile: UserProfile): List<HomeTabRow> {
        if (profile.role != "STUDENT") return emptyList()
        val rows = profile.parents.orEmpty().map { parent ->
            HomeTabRow(
                title = fragment.getString(R.string.parent_row_title),
                subtitle = listOfNotNull(parent.name, parent.mobile?.takeIf { it.isNotEmpty() } ?: parent.email).joinToString(" · "),
                onClick = {
                    open(fragment, Intent(fragment.requireContext(), AddEditParentActivity::class.java)
                        .putExtra("EXTRA_STUDENT_ID", profile.id)
                        .putExtra("EXTRA_PARENT_ID", parent.id)
                        .putExtra("EXTRA_USER_NAME", parent.name)
                        .putExtra("EXTRA_USER_NUMBER", parent.mobile?.takeIf { it.isNotEmpty() })
                        .putExtra("EXTRA_USER_EMAIL", parent.email))
                }
            )
        }
        return rows + HomeTabRow(
            title = fragment.getString(R.string.add_parent),
            onClick = {
                open(fragment, Intent(fragment.requireContext(), AddEditParentActivity::class.java)
                    .putExtra("EXTRA_STUDENT_ID", profile.id))
            }
        )
    }

    private fun open(fragment: Fragment, intent: Intent) {
        opened = true
        fragment.startActivity(intent)
    }

    /** Whether the parent screen was opened since the last call. */
    fun consumeOpened(): Boolean = opened.also { opened = false }
}
