package co.valmera.app.ui.common.store

import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.home.HomeTabListFragment
import co.valmera.app.ui.common.home.HomeTabRow
import co.valmera.app.ui.common.home.StoreCourse
import co.valmera.app.utils.DeepLinkHandler

/**
 * Base of the homes' store pages: the org's courses on sale with their price (the sale price when
 * discounted, the full price beside it), marking those the user already owns. A category given in
 * the arguments narrows the list. A row opens the course's details.
 */
abstract class CourseStoreFragment : HomeTabListFragment() {

    override val emptyText: Int get() = R.string.home_tabs_no_courses

    override fun fetch() = viewModel.fetchCourses(arguments?.getString(ARG_CATEGORY))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.coursesLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { page -> page.items.orEmpty().map { courseRow(it) } }
        }
    }

    private fun courseRow(course: StoreCourse): HomeTabRow {
        val onSale = course.salePrice != null && course.salePrice < course.price
        val details = listOfNotNull(
            course.category,
            getString(R.string.home_tabs_bundle).takeIf { course.isBundle },
            getString(R.string.home_tabs_was_price, price(course.currencySymbol, course.price)).takeIf { onSale },
            getString(R.string.home_tabs_purchased).takeIf { course.purchased }
        )
        return HomeTabRow(
            title = course.name.orEmpty(),
            subtitle = details.joinToString(" · "),
            value = price(course.currencySymbol, if (onSale) course.salePrice!! else course.price),
            onClick = {
                DeepLinkHandler.openDeeplink(requireContext(), DeeplinkModel().apply {
                    screen = "COURSE_DETAILS"
                    paramOne = course.id.toString()
                    paramTwo = course.name
                    paramSource = "home"
                })
            }
        )
    }

    companion object {
        const val ARG_CATEGORY = "ARG_CATEGORY"
    }
}
