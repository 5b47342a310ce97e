package co.valmera.app.ui.common.profile.settings

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.home.HomeTabListFragment
import co.valmera.app.ui.common.home.HomeTabRow
import co.valmera.app.ui.common.home.ProfileSettings

/**
 * The profile's Settings page: the user's settings, each turned on or off with its switch and
 * saved at once. The parent's home reloads after a change; the student's home keeps the apps
 * blocked while studying.
 */
class ProfileSettingsFragment : HomeTabListFragment() {

    /** What the settings page asks of the parent's home. */
    interface Listener {
        /** Whether the profile's header shows: it hides while the settings are scrolled down. */
        fun onCurrentFragmentVisibility(isVisible: Boolean)

        /** A setting changed: the home loads again. */
        fun refreshHome()
    }

    /** What the settings page asks of the student's home. */
    interface Callback {
        /** Keeps the apps blocked while studying; empty when none are. */
        fun saveBlockedPackages(selectedPackages: ArrayList<String>?)
    }

    private var headerShown = true

    override val emptyText: Int get() = R.string.home_tabs_no_settings

    override fun fetch() = viewModel.fetchSettings()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.settingsLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { settings -> rows(settings) }
            if (resource.status == ResourceStatus.SUCCESS) {
                (activity as? Callback)?.saveBlockedPackages(ArrayList(resource.data?.blockedPackages.orEmpty()))
            }
        }
        viewModel.savedSettingLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                ResourceStatus.SUCCESS -> (activity as? Listener)?.refreshHome()
                ResourceStatus.ERROR -> {
                    showToast(errorMessage(resource.error))
                    render(viewModel.settingsLiveData.value) { settings -> rows(settings) }
                }
                else -> return@observe
            }
            viewModel.savedSettingLiveData.value = null
        }
        listView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                showHeader(!recyclerView.canScrollVertically(-1))
            }
        })
    }

    override fun onPause() {
        showHeader(true)
        super.onPause()
    }

    private fun showHeader(shown: Boolean) {
        if (shown == headerShown) return
        headerShown = shown
        (activity as? Listener)?.onCurrentFragmentVisibility(shown)
    }

    private fun rows(settings: ProfileSettings): List<HomeTabRow> = settings.settings.orEmpty().map { setting ->
        HomeTabRow(
            title = setting.title.orEmpty(),
            checked = setting.enabled,
            onCheckedChange = { enabled -> setting.key?.let { viewModel.saveSetting(it, enabled) } }
        )
    }
}
