package co.valmera.app.ui.common.profile

import android.os.Bundle
import android.view.View

/** The tutor's and the parent's Profile tab: the user's name and role over the profile's pages. */
class ProfileFragment : ProfilePagesFragment() {

    /** What the profile tab asks of the tutor's and the parent's home; its pages ask through their own listeners. */
    interface Listener

    /** Names the page on screen in the header. */
    fun setFragmentName(name: String) {
        pageView?.text = name
    }

    /** Turns swiping between the profile's pages on or off. */
    fun setSwipeEnabled(enabled: Boolean) {
        pager?.isUserInputEnabled = enabled
    }

    /** Shows the user's name in the header. */
    fun updateName(name: String) {
        nameView?.text = name
    }

    /** Shows or hides the header, so a scrolled page gets the height. */
    fun onVisibilityChanged(isVisible: Boolean) {
        headerView?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    companion object {

        /** name, when not empty, shows until the profile loads; the profile is the signed-in user's. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(userId: Int, name: String?) =
            ProfileFragment().apply { arguments = Bundle().apply { putString(ARG_NAME, name) } }
    }
}
