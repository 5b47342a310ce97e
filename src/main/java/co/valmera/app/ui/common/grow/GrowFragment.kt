package co.valmera.app.ui.common.grow

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.data.model.tabs.CallHelpModel
import co.valmera.app.ui.common.home.GrowMaterial
import co.valmera.app.ui.common.home.HomeTabListFragment
import co.valmera.app.ui.common.home.HomeTabRow
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity

/**
 * The tutor's Grow tab (and the tutor's Home tab): the marketing material the tutor can share,
 * posters first, then videos. A poster opens in the poster editor, a video template in the player.
 */
class GrowFragment : HomeTabListFragment() {

    override val emptyText: Int get() = R.string.home_tabs_no_materials

    override fun fetch() = viewModel.fetchMaterials()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.materialsLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { materials ->
                materials.sortedBy { if (it.type == TYPE_VIDEO) 1 else 0 }.map {
                    HomeTabRow(
                        title = it.title.orEmpty(),
                        subtitle = getString(if (it.type == TYPE_VIDEO) R.string.home_tabs_video else R.string.home_tabs_poster),
                        onClick = { open(it) }
                    )
                }
            }
        }
    }

    private fun open(material: GrowMaterial) {
        if (material.type == TYPE_VIDEO) {
            val template = VideoTemplate().apply {
                templateId = material.templateId
                title = material.title
                previewURL = material.videoUrl
                templateFormScreen = material.templateFormScreen
            }
            startActivity(Intent(requireContext(), GrowVideoPlayActivity::class.java)
                .putExtra("PARAM_SOURCE_SCREEN", "SOURCE_SCREEN_TEMPLATE")
                .putExtra("PARAM_VIDEO_TEMPLATE_DATA", template))
        } else {
            startActivity(EditPosterActivity.newIntent(requireContext(), PosterItemModel().apply {
                id = material.id
                heading = material.title
                bgImage = material.imageUrl
            }))
        }
    }

    /** The home's call button on this tab: opens the phone's dialer to call for help. */
    @Suppress("UNUSED_PARAMETER")
    fun setCallHelp(callHelp: CallHelpModel) {
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
        if (dial.resolveActivity(requireContext().packageManager) != null) startActivity(dial)
        else showToast(R.string.home_tabs_no_dialer)
    }

    companion object {
        private const val TYPE_VIDEO = "VIDEO"

        /**
         * The same material shows on the Grow and the Home tab (screen SCREEN_GROW or SCREEN_HOME),
         * so the tab's query, subscription block and flag are not needed.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(query: String?, subscription: FixedModel?, isFromDeeplink: Boolean, screen: String?) = GrowFragment()
    }
}
