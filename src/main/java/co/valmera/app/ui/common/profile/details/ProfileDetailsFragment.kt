package co.valmera.app.ui.common.profile.details

import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.home.HomeTabListFragment
import co.valmera.app.ui.common.home.HomeTabRow
import co.valmera.app.ui.common.profile.ProfilePagesFragment
import co.valmera.app.ui.common.sharing.HomeCallbacks
import co.valmera.app.ui.common.userprofile.editparent.ParentRows

/**
 * The profile's Details page: the signed-in user's name, mobile, email and role, and the
 * institute when the home knows it. Pulling it down also asks the tutor's home to refresh.
 */
class ProfileDetailsFragment : HomeTabListFragment() {

    /** What the details page asks of the parent's home. */
    interface Listener {
        /** The name the profile now has, for the profile's header. */
        fun onQueryChanged(name: String)
    }

    /** What the details page asks of the student's home. */
    interface Callback {
        /** The org the student belongs to, or null before it is known. */
        fun getOrganizationDetails(): OrganizationDetails?
    }

    override val emptyText: Int get() = R.string.home_tabs_no_profile

    override fun fetch() = viewModel.fetchProfile()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.profileLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { profile ->
                val institute = ((activity as? Callback)?.getOrganizationDetails()
                    ?: (activity as? HomeCallbacks)?.getOrganizationDetails())?.orgName
                listOf(
                    R.string.home_tabs_name to profile.name,
                    R.string.home_tabs_mobile to profile.mobile,
                    R.string.home_tabs_email to profile.email,
                    R.string.home_tabs_role to getString(ProfilePagesFragment.roleName(profile.role)),
                    R.string.home_tabs_institute to institute
                ).filter { !it.second.isNullOrEmpty() }.map { HomeTabRow(title = getString(it.first), subtitle = it.second) } +
                    ParentRows.of(this, profile)
            }
            if (resource.status == ResourceStatus.SUCCESS) {
                resource.data?.name?.let { (activity as? Listener)?.onQueryChanged(it) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (ParentRows.consumeOpened()) fetch()
    }

    override fun onRefresh() {
        super.onRefresh()
        (activity as? HomeCallbacks)?.onRefreshRequested()
    }
}
