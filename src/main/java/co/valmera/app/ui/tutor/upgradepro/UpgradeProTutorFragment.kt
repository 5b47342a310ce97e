/*
 * Shows a tutor's current plan and the plans above it in a bottom sheet, built from
 * HomeTabsViewModel's planLiveData. The view model is scoped to this fragment, so it outlives a
 * re-created view. The plan is fetched only on a fresh start, and a re-created sheet re-renders
 * the value the LiveData already holds. A success fills in the current plan's name, price and
 * bulleted features and lists the upgrades; an error shows a toast and closes the sheet.
 */
package co.valmera.app.ui.tutor.upgradepro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.home.HomeTabRow
import co.valmera.app.ui.common.home.HomeTabRowAdapter
import co.valmera.app.ui.common.home.HomeTabsViewModel
import co.valmera.app.ui.common.home.TutorPlan
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The sheet a tutor sees where a feature needs a higher plan: the tutor's plan and what it offers,
 * then the plans above it with their price and what they add. It offers no purchase.
 */
class UpgradeProTutorFragment : BottomSheetDialogFragment() {

    private lateinit var viewModel: HomeTabsViewModel
    private val adapter = HomeTabRowAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory comes from the application's component, so the host's application has to be
        // ValmeraApplication for this cast.
        val factory = (requireActivity().application as ValmeraApplication).appComponent.viewModelFactory()
        viewModel = ViewModelProvider(this, factory)[HomeTabsViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_upgrade_pro_tutor, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val planView = view.findViewById<TextView>(R.id.tv_upgrade_current_plan)
        val featuresView = view.findViewById<TextView>(R.id.tv_upgrade_current_features)
        val upgradeTitle = view.findViewById<TextView>(R.id.tv_upgrade_title)
        val progress = view.findViewById<View>(R.id.pb_upgrade)
        view.findViewById<RecyclerView>(R.id.rv_upgrade_plans).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.btn_upgrade_close).setOnClickListener { dismiss() }
        // Observed with the view's lifecycle, so updates stop when the view is destroyed and start
        // again with the new one.
        viewModel.planLiveData.observe(viewLifecycleOwner) { resource ->
            progress.visibility = if (resource.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    val current = resource.data?.current
                    val upgrades = resource.data?.upgrades.orEmpty()
                    planView.text = current?.let {
                        // A free plan (price 0) shows its name alone, and a paid one adds its
                        // formatted price.
                        if (it.price == 0) it.name else getString(R.string.home_tabs_plan_price, it.name.orEmpty(), price(it))
                    }
                    featuresView.text = current?.features.orEmpty().joinToString("\n") { "• $it" }
                    // With no plans above the current one, the heading says this is the top plan
                    // and the list is empty.
                    upgradeTitle.setText(if (upgrades.isEmpty()) R.string.home_tabs_top_plan else R.string.home_tabs_upgrade_to)
                    adapter.submit(upgrades.map {
                        HomeTabRow(title = it.name.orEmpty(), subtitle = it.features.orEmpty().joinToString(", "), value = price(it))
                    })
                }
                ResourceStatus.ERROR -> {
                    // Uses the server's message when one can be read from the error, and the
                    // generic text otherwise.
                    val message = resource.error?.let { RetrofitException.from(it).errorMessage }
                    Toast.makeText(requireContext(), message ?: getString(R.string.home_tabs_error), Toast.LENGTH_SHORT).show()
                    dismiss()
                }
                else -> {}
            }
        }
        // Skipped after a re-creation, since the retained view model already holds or is still
        // loading the plan.
        if (savedInstanceState == null) viewModel.fetchPlan()
    }

    private fun price(plan: TutorPlan): String =
        getString(R.string.home_tabs_price_per_year, plan.currencySymbol.orEmpty(), String.format("%,d", plan.price))

    companion object {
        const val TAG = "UpgradeProTutorFragment"
    }
}
