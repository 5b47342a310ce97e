package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.DialogInterface
import android.content.ServiceConnection
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener   {

    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var currentIndex: Int = -1
    private var selectedIndex = -1
    private var disconnectingDialog: DisconnectingDialog? = null
    private var isMicOn = false
    private var serviceConnection: ServiceConnection? = null

    private var isStudentPresent: Boolean = false
    private var isHlsPending: Boolean = false
    private var isCameraEnabled:Boolean = false
    private var connectionLost = false
    private var micMuted = false
    private var isTutor = false
    private var isAudioOnly = false
    private var videoDisabled = false
    private var isPlayerReady = false
    private var chatOpen = false
    private var durationText: TextView? = null
    private var isPollPending2 = false

    private var cameraType = -1
    private var displayMode = 1

    private var isBackAllowed = false

    private fun onFragmentChanged(tag: String?) {
        if (tag == "ChatFragment") {
            hideKeyboard()
        } else if (tag == "RoomFragment") {
            binding?.ivNewMessage?.let { ViewUtils.hide(it) }
        }
        // This runs for every tag, including null and tags that match neither branch.
        updateLayoutForFragment()
    }

    private fun hideBottomBarAndDismissDialog() {
        binding?.llBottom?.visibility = View.GONE
        disconnectingDialog?.dismiss()
    }

    private fun onContentHideRequested(message: String?) {
        binding?.layoutContent?.root?.let { ViewUtils.hide(it) }
    }

    private fun onFallbackDialogPositiveClick(dialog: DialogInterface?, which: Int) {
        trackCallSource(9, "setPositiveButton")
        lifecycleScope.launch(Dispatchers.Main) {
            mLiveSessionViewModel.getRoomState()?.useFallback?.postValue(true)
        }
    }

    private fun onMuteNotification(isMuted: Boolean) {
        val icon = R.drawable.ic_new_hand_raise_message
        if (isMuted) {
            // Only the toast depends on the status code; every muted case, including other codes,
            // still clears speaker mode and hand-raise state below.
            if (mLiveSessionViewModel.getHandRaiseStatusCode() == 96) {
                val message = getString(R.string.raise_hand_request_rejected)
                showCustomToastMessage(message, icon)
            } else if (mLiveSessionViewModel.getHandRaiseStatusCode() == 97) {
                val message = getString(R.string.raise_hand_request_ended)
                showCustomToastMessage(message, icon)
                // Back to listening: show the stream player again
                CoroutineScope(Dispatchers.Main).launch {
                    binding?.playerView?.visibility = View.VISIBLE
                    binding?.surfaceView?.visibility = View.GONE
                    simpleExoplayer.playWhenReady = true
                }
            }
            mLiveSessionViewModel.setSpeakerMode(false)
            mLiveSessionViewModel.setHandRaised(false)
            mLiveSessionViewModel.setHandRaiseStatus(HandraiseStatus.HR_NONE)
            postDisposeOnUi()
            micMuted = true
        } else {
            mLiveSessionViewModel.setSpeakerMode(true)
            // The player keeps showing and playing for one second after speaker mode turns on,
            // while the toasts below appear at once.
            postDelayed({
                binding?.playerView?.visibility = View.GONE
                simpleExoplayer.playWhenReady = false
                binding?.surfaceView?.visibility = View.VISIBLE
            }, 1000L)
            val message = getString(R.string.raise_hand_request_accepted)
            showCustomToastMessage(message, icon)
            val speakingMessage = getString(R.string.you_are_speaking)
            showSnackbar(speakingMessage, -2, 107)
            micMuted = false
        }
    }

    private fun onOptionDataReceived(data: OptionData) {
        onPollOptionSelected(data)
    }

    private fun onFallbackDialogNegativeClick(dialog: DialogInterface?, which: Int) {
        trackCallSource(10, "setNegativeButton")
        // Declining the fallback ends through performCleanUp2, not the performCleanUp used by the
        // error dialogs.
        performCleanUp2(0L)
    }

    private fun onCameraTypeReceived(type: Int) {
        cameraType = type
        onCameraTypeChanged()
    }

    private fun onFallbackStateChanged(isActive: Boolean) {
        // Only the switch to inactive does anything; an active state is ignored.
        if (!isActive) {
            mLiveSessionViewModel.getRoomState()?.useFallback?.postValue(false)
            mLiveSessionViewModel.getRoomState()?.isFallbackActive = false
            // A tutor gets the camera back and must rejoin, while a student only has the mic
            // turned back on.
            if (isTutor) {
                isCameraEnabled = true
                mLiveSessionViewModel.setRejoinRequired(true)
            } else {
                isMicOn = true
            }
            updateOnUiThread()
        }
    }

    /**
     * Unlike the other error dialog, this path dismisses at once and leaves the join and
     * hand-raise flags unchanged.
     */
    private fun onHmsEndErrorDialogPositiveClick(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            dialog?.dismiss()
            resetSessionState()
            performCleanUp(0L)
        }
    }

    private fun notifyViewActive() {
        onViewActive()
    }

    private fun onHmsEndErrorDialogNegativeClick(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            exitSession()
        }
    }

    private fun onParticipantCountChanged(count: Int) {
        Logger.d("@@LiveSessionActivity", "observeParticipantCount: $count")
        // The label is written two seconds after the count arrives, so it always lags the latest
        // value.
        postDelayed({
            // The formatted count takes precedence, so in a tutor session the tutor is not
            // subtracted on that path.
            if (mLiveSessionViewModel.isFormattedCountEnabled()) {
                binding?.layoutContent?.tvParticipantCount?.text =
                    mLiveSessionViewModel.getFormattedCount(count, 1)
            } else if (isTutorSession()) {
                // The tutor is not counted as a participant
                if (count <= 1) {
                    binding?.layoutContent?.tvParticipantCount?.text = "0"
                } else {
                    binding?.layoutContent?.tvParticipantCount?.text = (count - 1).toString()
                }
            } else {
                binding?.layoutContent?.tvParticipantCount?.text = count.toString()
            }
        }, 2000L)
    }

    private fun onHmsErrorDialogPositiveClick(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            // These flags change before the one-second delay, so the dialog stays open for that
            // second with the new state already set.
            sessionJoined = true
            handRaiseClicked = false
            delay(1000L)
            dialog?.dismiss()
            // Session state is reset before cleanup starts.
            resetSessionState()
            performCleanUp(0L)
        }
    }
}
