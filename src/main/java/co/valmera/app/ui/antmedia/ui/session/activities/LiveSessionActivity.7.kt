package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import live.hms.video.sdk.HMSUpdateListener
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.views.dialogs.HandRaiseConfirmDialog
import co.valmera.app.ui.common.utils.dialogs.HandRaiseDialog
import co.valmera.app.ui.common.views.hideView
import co.valmera.app.ui.common.views.showView
import co.valmera.app.ui.live.session.room.sdk.provider.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.DisplayUtils
import co.valmera.app.utils.Logger

class LiveSessionActivity : BaseActivity(),
    Player.Listener,
    MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener{

    // Data Fields
    var currentIndex = -1
    var selectedIndex = -1

    // Binders
    var binding: LiveSessionBinding? = null

    // ViewModel
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    // UI Fields
    var chatOpen = false

    // ExoPlayer
    lateinit var simpleExoplayer: SimpleExoPlayer

    var statusText: TextView? = null

    var durationText: TextView? = null

    var countdownView: TextView? = null
    var bottomControlsLayout: LinearLayout? = null
    var leftLayout: LinearLayout? = null

    var showcaseCta1Text: TextView? = null
    var showcaseCta2Text: TextView? = null

    fun handleOrientationChange(isPortraitRequested: Boolean) {
        Logger.d("@@LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")

        if(isPortraitRequested) {
            requestedOrientation  = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            binding?.layoutTabs?.tvFirstTab?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
            binding?.layoutTabs?.tvSecondTab?.setBackgroundResource(0)

            // The second tab is hidden only when the view model asks. Nothing in this branch shows
            // it again.
            if(mLiveSessionViewModel.shouldHideSecondTab()) {
                binding?.layoutTabs?.tvSecondTab?.hideView()
            }

            binding?.landscapeLayout?.hideView()

            binding?.videoContainer?.let { videoContainer ->
                val layout = videoContainer.layoutParams as ConstraintLayout.LayoutParams
                // Each "!!" throws if binding or parentLayout is null at this point.
                layout.s = binding?.parentLayout?.id!!
                layout.h = binding?.parentLayout?.id!!
                layout.k = ConstraintLayout.LayoutParams.UNSET
                layout.t = ConstraintLayout.LayoutParams.UNSET
                // A height of 0 under ConstraintLayout means the size comes from the constraints
                // and the 0.4f value below.
                layout.height = 0
                layout.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                layout.V = 0.4f
                layout.marginStart = 0
                layout.marginEnd = 0
                layout.topMargin = 0
                layout.bottomMargin = 0
                videoContainer.layoutParams = layout
            }

            binding?.layoutTabs?.root?.visibility = View.VISIBLE

            binding?.panelContainer?.let { panelContainer ->
                val bottomBarLayoutParams = panelContainer.layoutParams as ConstraintLayout.LayoutParams

                bottomBarLayoutParams.k = binding?.parentLayout?.id!!
                bottomBarLayoutParams.u = binding?.parentLayout?.id!!
                bottomBarLayoutParams.s = binding?.parentLayout?.id!!
                bottomBarLayoutParams.i = binding?.layoutTabs?.root?.id!!
                bottomBarLayoutParams.h = ConstraintLayout.LayoutParams.UNSET
                bottomBarLayoutParams.height = 0
                bottomBarLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT

                panelContainer.layoutParams = bottomBarLayoutParams
            }

            // Clip-to-outline is off in portrait and on in landscape.
            setSnackbarClipToOutline(false)

        } else {

            // The keyboard is hidden before rotating to landscape.
            hideKeyboard()

            requestedOrientation  = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            binding?.layoutTabs?.root?.visibility = View.GONE

            // 13dp is converted to pixels, so a density of 2.0 gives 26px. The same value is used
            // for all four video margins.
            val sidePanelMargin = DisplayUtils.dpToPx(13F, this).toInt()

            binding?.landscapeLayout?.showView()

            binding?.videoContainer?.let { videoContainer ->
                val videoContainerLayoutParams = videoContainer.layoutParams as ConstraintLayout.LayoutParams
                videoContainerLayoutParams.s = binding?.parentLayout?.id!!
                videoContainerLayoutParams.h = binding?.parentLayout?.id!!
                videoContainerLayoutParams.k = binding?.parentLayout?.id!!
                videoContainerLayoutParams.t = binding?.dividerView?.id!!
                videoContainerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                videoContainerLayoutParams.width = 0
                videoContainerLayoutParams.marginStart = sidePanelMargin
                videoContainerLayoutParams.marginEnd = sidePanelMargin
                videoContainerLayoutParams.topMargin = sidePanelMargin
                videoContainerLayoutParams.bottomMargin = sidePanelMargin

                videoContainer.layoutParams = videoContainerLayoutParams
            }

            binding?.panelContainer?.let { panelContainer ->
                val bottomBarLayoutParams = panelContainer.layoutParams as ConstraintLayout.LayoutParams
                bottomBarLayoutParams.k = binding?.parentLayout?.id!!
                bottomBarLayoutParams.u = binding?.parentLayout?.id!!
                bottomBarLayoutParams.s = ConstraintLayout.LayoutParams.UNSET
                bottomBarLayoutParams.i = ConstraintLayout.LayoutParams.UNSET
                bottomBarLayoutParams.h = binding?.parentLayout?.id!!
                bottomBarLayoutParams.height = 0
                // Both sizes are 0, so the panel's size comes from its constraints and the 0.4f
                // value.
                bottomBarLayoutParams.width = 0
                bottomBarLayoutParams.U = 0.4f

                panelContainer.layoutParams = bottomBarLayoutParams
            }

            setSnackbarClipToOutline(true)
        }

        // The aspect ratio is recomputed with 0, 0 after the container constraints change.
        adjustExoViewAspectRatio(0, 0)

        // Controls are refreshed in both orientations, after the layout changes.
        refreshControls()
    }

    fun pausePlayer() {
        Logger.d("@@LiveSessionActivity", "pausePlayer: ")

        // Pausing before the player is set up does nothing.
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.playWhenReady = false
        }
    }

    fun bindShowcaseViews(view: View, title : String, desc1: String, desc2: String,buttonTextL : String,buttonTextR :String, leftBtn: View.OnClickListener?, rightBtn: View.OnClickListener?) {

        // Title
        countdownView = view.findViewById(R.id.fancyshowcase_title)

        // Title
        countdownView = view.findViewById(R.id.fancyshowcase_title)

        // Description
        durationText = view.findViewById<TextView>(R.id.fancyshowcase_description1)

        // Description
        statusText = view.findViewById<TextView>(R.id.fancyshowcase_description2)

        // Left button
        leftLayout = view.findViewById(R.id.fancyshowcase_cta1)

        // Right button
        bottomControlsLayout = view.findViewById(R.id.fancyshowcase_cta2)

        // Left button text
        showcaseCta1Text = view.findViewById<TextView>(R.id.fancyshowcase_cta1_txt)

        // Right button text
        showcaseCta2Text = view.findViewById<TextView>(R.id.fancyshowcase_cta2_txt)

        // A null listener leaves any listener set earlier on the button unchanged.
        leftLayout?.let { leftButton ->
            leftBtn?.let {
                leftButton.setOnClickListener(it)
            }
        }

        bottomControlsLayout?.let { rightButton ->
            rightBtn?.let {
                rightButton.setOnClickListener(it)
            }
        }

        // An empty title or description hides its view. A non-empty one only sets the text and
        // never makes a hidden view visible again.
        if (TextUtils.isEmpty(title)) {
            countdownView?.visibility = View.GONE
        } else {
            countdownView?.text = title
        }

        if (TextUtils.isEmpty(desc1)) {
            durationText?.visibility = View.GONE
        } else {
            durationText?.text = desc1
        }

        if (TextUtils.isEmpty(desc2)) {
            statusText?.visibility = View.GONE
        } else {
            statusText?.text = desc2
        }

        if(TextUtils.isEmpty(buttonTextL)) {
            leftLayout?.visibility = LinearLayout.GONE
        } else {
            leftLayout?.visibility = LinearLayout.VISIBLE

            // The side layouts are adjusted only when the left button is shown.
            adjustSideLayouts()

            showcaseCta1Text?.text = buttonTextL
        }

        if(TextUtils.isEmpty(buttonTextR)) {
            bottomControlsLayout?.visibility = LinearLayout.GONE
        } else {
            // Buttons, unlike the texts above, are made visible again when their text is
            // non-empty.
            bottomControlsLayout?.visibility = LinearLayout.VISIBLE
            showcaseCta2Text?.text = buttonTextR
        }
    }

    fun buildHlsMediaSource(uri: Uri): HlsMediaSource {
        Logger.d("@@LiveSessionActivity", "buildHLSMediaSource: ")

        // Chunkless preparation lets HLS prepare from playlist data without first loading media
        // chunks, when the playlist allows it.
        return HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(uri))
    }

    fun updateAvatarVisibility(show: Boolean) {
        if (show) {
            // The user's image is loaded again every time the avatar is shown.
            binding?.layoutAvatar?.root?.showView()

            binding?.layoutAvatar?.ivAvatar?.let {
                Glide.with(this)
                    .load(dataManager.getUserImageUrl())
                    .e().into(it)
            }
        } else {
            binding?.layoutAvatar?.root?.hideView()
        }
    }

    fun performCleanUp2(delay: Long) {
        Logger.d("@@LiveSessionActivity", "performCleanUp")

        // The whole cleanup runs once after the given delay. Any exception logs a
        // "cleanup_exception" event and finishes the activity, and the finally block clears the
        // view model store on both paths.
        postDelayed({
            try {
                if(isTutorSession()) {
                    setHostLeaving(true)
                    stopHostStream()
                }

                // Only a student session owns the player. The isInitialized check is needed
                // because reading an unset lateinit property throws.
                if(!isTutorSession() && ::simpleExoplayer.isInitialized) {
                    // The player is stopped and emptied before release(). Once released it cannot
                    // be used again, so the PlayerView is detached from it and the surface click
                    // listener is dropped.
                    simpleExoplayer.playWhenReady = false
                    simpleExoplayer.stop()
                    simpleExoplayer.clearMediaItems()
                    simpleExoplayer.clearVideoSurface()
                    simpleExoplayer.release()
                    binding?.playerView?.player = null
                    binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                }

                // Both tutor and student leave the room. If getHmsSdk returns null, leave() is
                // skipped.
                HmsSdkHolder.getHmsSdk()?.leave()

                setRoomLeft(true)

                sessionManager?.dismiss()

                alertDialog?.dismiss()
                getLiveSessionState()?.dismiss()

                // The API 29 cleanup runs only on Android Q and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cleanUpForApi29()
                }

                setCallEnded(true)

                setControlsVisible(false)
                setPlayerActive(false)

                // Clearing the disposables
                if(!compositeDisposable.isDisposed) {
                    compositeDisposable.dispose()
                }

                mLiveSessionViewModel.updateConnectionStatus(false)

                mLiveSessionViewModel.removeListeners()

                if (!isTutorSession()) {
                    removeStudentListeners()
                }

            } catch (e: Exception) {
                Logger.error("@@LiveSessionActivity", "cleanup_exception: $e")

                val b = Bundle()
                b.putString("liveSessionID", liveSessionId.toString())
                b.putString("methodName", "performCleanUp()")
                b.putString("URL", sessionUrl)
                b.putString("userType", getUserType().toString())
                e.printStackTrace()
                b.putString("error", e.toString())

                mLiveSessionViewModel.logEvent(this,"cleanup_exception", b)

                finish()
            } finally {
                // This runs on success as well as failure.
                viewModelStore.clear()
            }
        }, delay)
    }

    fun showCancelHandRaiseDialog(showOnlyLater: Boolean) {
        // Portrait uses the confirm dialog and landscape uses the plain hand-raise dialog. Both
        // get the same strings and a listener bound to that dialog.
        val options = if (isPortraitMode()) {
            HandRaiseConfirmDialog.newInstance(getString(R.string.cancel), getString(R.string.ok), getString(
                R.string.cancel_hand_raise_message), null)
        } else {
            HandRaiseDialog.newInstance(getString(R.string.cancel), getString(R.string.ok), getString(
                R.string.cancel_hand_raise_message), null)
        }
        options.setListener(HandRaiseDialogListener(options, this))
        // The exit string is used as the fragment tag.
        options.show(supportFragmentManager, getString(R.string.exit))
    }
}
