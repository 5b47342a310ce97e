/*
 * Base fragment for the Profile tab. It holds a header (name, role, current page) above a
 * ViewPager2 of four pages, with tabs linked to the pager. onCreate obtains the HomeTabsViewModel.
 * onViewCreated binds the header, builds the pager and observes the profile to fill in the name
 * and role. onResume loads the profile once, and onDestroyView drops every view reference.
 * Subclasses reach the header and pager through the protected getters, which are null while no
 * view exists.
 */
package co.valmera.app.ui.common.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.home.HomeTabsViewModel
import co.valmera.app.ui.common.profile.details.ProfileDetailsFragment
import co.valmera.app.ui.common.profile.options.OptionsFragment
import co.valmera.app.ui.common.profile.reports.ReportsFragment
import co.valmera.app.ui.common.profile.settings.ProfileSettingsFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Base of the homes' Profile tab: a header with the signed-in user's name, role and the page on
 * screen, over the profile's pages (details, options, reports, settings), one per tab.
 */
abstract class ProfilePagesFragment : BaseFragment() {

    /**
     * It is created in onCreate; loadData checks it is initialized because it can be called
     * earlier.
     */
    protected lateinit var viewModel: HomeTabsViewModel
    /**
     * These are set in onViewCreated and cleared in onDestroyView; subclasses can read them but
     * only this class writes them.
     */
    protected var headerView: View? = null
        private set
    protected var nameView: TextView? = null
        private set
    protected var pageView: TextView? = null
        private set
    protected var pager: ViewPager2? = null
        private set

    /**
     * The list order is the tab order. Each pair holds a title resource and a factory that builds
     * a fresh page each time it is called.
     */
    private val pages: List<Pair<Int, () -> Fragment>> = listOf(
        R.string.home_tabs_page_details to { ProfileDetailsFragment() },
        R.string.home_tabs_page_options to { OptionsFragment() },
        R.string.home_tabs_page_reports to { ReportsFragment() },
        R.string.home_tabs_page_settings to { ProfileSettingsFragment() }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[HomeTabsViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_tab_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        headerView = view.findViewById(R.id.ll_profile_header)
        pageView = view.findViewById(R.id.tv_profile_page)
        nameView = view.findViewById<TextView>(R.id.tv_profile_name).also {
            // The header name is the ARG_NAME argument when it is not empty, otherwise the view
            // model's saved user name. It is replaced when the profile loads.
            it.text = arguments?.getString(ARG_NAME)?.takeIf { name -> name.isNotEmpty() } ?: viewModel.savedUserName()
        }
        val roleView = view.findViewById<TextView>(R.id.tv_profile_role)
        pager = view.findViewById<ViewPager2>(R.id.vp_profile_pages).also { pager ->
            pager.adapter = object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int = pages.size

                // The adapter calls this whenever it needs the page, so each call returns a new
                // instance.
                override fun createFragment(position: Int): Fragment = pages[position].second()
            }
            // attach must come after the adapter is set, because the mediator reads the adapter's
            // pages to build the tabs.
            TabLayoutMediator(view.findViewById<TabLayout>(R.id.tl_profile_pages), pager) { tab, position ->
                tab.setText(pages[position].first)
            }.attach()
            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    pageView?.setText(pages[position].first)
                }
            })
        }
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the local
        // roleView is not used after that.
        viewModel.profileLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    nameView?.text = resource.data?.name
                    // A null or unknown role shows the guest label.
                    roleView.setText(roleName(resource.data?.role))
                }
                // The toast uses RetrofitException's message when there is one, otherwise the
                // generic error string.
                ResourceStatus.ERROR -> showToast(
                    resource.error?.let { RetrofitException.from(it).errorMessage } ?: getString(R.string.home_tabs_error)
                )
                else -> {}
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isDataLoaded()) loadData()
    }

    override fun onDestroyView() {
        // The references are dropped so that the fragment does not keep a destroyed view hierarchy
        // alive.
        headerView = null
        nameView = null
        pageView = null
        pager = null
        super.onDestroyView()
    }

    override fun loadData() {
        // If this is called before onCreate, it returns without fetching or calling super.
        if (!::viewModel.isInitialized) return
        viewModel.fetchProfile()
        super.loadData()
    }

    /** The profile pages made so far, for what applies to all of them. */
    protected fun shownPages(): List<Fragment> = if (isAdded) childFragmentManager.fragments else emptyList()

    companion object {
        // The argument key used by the subclasses' factory methods for the initial name.
        const val ARG_NAME = "ARG_NAME"

        /** The words for a role (TUTOR, STUDENT, PARENT, GUEST). */
        @StringRes
        fun roleName(role: String?): Int = when (role) {
            "TUTOR" -> R.string.home_tabs_role_tutor
            "STUDENT" -> R.string.home_tabs_role_student
            "PARENT" -> R.string.home_tabs_role_parent
            else -> R.string.home_tabs_role_guest
        }
    }
}
