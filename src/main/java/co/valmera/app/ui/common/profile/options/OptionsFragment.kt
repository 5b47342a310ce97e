package co.valmera.app.ui.common.profile.options

import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.home.HomeTabListFragment
import co.valmera.app.ui.common.home.HomeTabRow
import co.valmera.app.utils.DeepLinkHandler

/** The profile's Options page: what the user can do from the profile for the user's role; one with a screen opens it. */
class OptionsFragment : HomeTabListFragment() {

    /** What the options page asks of the tutor's home. */
    interface Listener {
        /** Names the page on screen, for the profile's header. */
        fun updateFragmentName(name: String)
    }

    override val emptyText: Int get() = R.string.home_tabs_no_options

    override fun fetch() = viewModel.fetchOptions()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.optionsLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { options ->
                options.map { option ->
                    HomeTabRow(
                        title = option.title.orEmpty(),
                        subtitle = option.subtitle,
                        onClick = option.screen?.let { screen -> { open(screen) } }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? Listener)?.updateFragmentName(getString(R.string.home_tabs_page_options))
    }

    private fun open(screen: String) {
        val link = DeeplinkModel().apply { this.screen = screen }
        if (!DeepLinkHandler.openDeeplink(requireContext(), link)) showToast(R.string.home_tabs_not_available)
    }
}
