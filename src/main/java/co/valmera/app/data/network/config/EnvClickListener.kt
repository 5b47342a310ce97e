package co.valmera.app.data.network.config

import android.view.View
import android.widget.RadioButton

/**
 * The click on an environment's radio button on the environment setting screen. The screen gives
 * each environment button the id [radioIdBase] plus the environment's index, and hands every
 * listener the same two lists, in environment order: the environment buttons and their vertical
 * containers. A click selects that environment in [env]'s config, checks only its button and
 * shows only its verticals.
 */
class EnvClickListener(
    private val env: EnvironmentStore,
    private val radioIdBase: Int,
    private val radioButtons: List<RadioButton>,
    private val verticalContainers: List<View>
) : View.OnClickListener {

    override fun onClick(view: View) {
        val index = view.id - radioIdBase
        if (index !in env.config.items.indices) return
        env.config.selectedIndex = index
        radioButtons.forEachIndexed { i, button -> button.isChecked = i == index }
        verticalContainers.forEachIndexed { i, container ->
            container.visibility = if (i == index) View.VISIBLE else View.GONE
        }
    }
}
