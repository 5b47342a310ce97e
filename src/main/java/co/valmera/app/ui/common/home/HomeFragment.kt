package co.valmera.app.ui.common.home

import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.utils.DeepLinkHandler

/**
 * The Home tab: the home cards the backend has for the tab's query, each with its label and
 * button text; a card with a link opens its screen.
 */
class HomeFragment : HomeTabListFragment() {

    override val emptyText: Int get() = R.string.home_tabs_no_cards

    override fun fetch() = viewModel.fetchCards(requireArguments().getString(ARG_QUERY))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.cardsLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { cards ->
                cards.map { card ->
                    HomeTabRow(
                        title = card.title.orEmpty(),
                        subtitle = card.emblem1?.text,
                        value = card.cta?.text,
                        onClick = card.cta?.deeplink?.let { link ->
                            {
                                if (!DeepLinkHandler.openDeeplink(requireContext(), link)) showToast(R.string.home_tabs_not_available)
                            }
                        }
                    )
                }
            }
        }
    }

    companion object {
        private const val ARG_QUERY = "ARG_QUERY"

        /**
         * query names the tab's cards; the subscription block, the flag and the screen (SCREEN_HOME,
         * SCREEN_GROW) are not needed for them.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(query: String?, subscription: FixedModel?, isFromDeeplink: Boolean, screen: String?) =
            HomeFragment().apply { arguments = Bundle().apply { putString(ARG_QUERY, query) } }
    }
}
