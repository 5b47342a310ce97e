/*
 * Handles a video quality choice: with saveQuality true it stores the quality through the data
 * manager and restarts the player; with false it does nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.utils.Logger

class VideoQualityCallback(private val activity: LiveSessionActivity) : (Boolean, String) -> Unit {
    override fun invoke(saveQuality: Boolean, selectedQuality: String) {
        if (saveQuality) {
            Logger.d("@@LiveSessionActivity", "onVideoSizeChanged: saving lastSelectedQuality: $selectedQuality")
            // The quality is saved before the restart, and stays saved even if the player does not
            // exist yet.
            activity.dataManager.saveLastSelectedQuality(selectedQuality)
            // Skip when the player has not been created yet
            if (runCatching { activity.simpleExoplayer }.isSuccess) {
                activity.simpleExoplayer.next()
                activity.simpleExoplayer.seekToDefaultPosition()
                activity.simpleExoplayer.prepare()
            }
        }
    }
}
