package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.live.constants.LiveMessageType
import co.valmera.app.ui.live.session.screen.data.state.SessionStore
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.Logger
import co.valmera.app.utils.StringUtils
import co.valmera.app.utils.events.LiveSessionClosedEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), View.OnClickListener, Player.Listener, HMSUpdateListener, MediaSourceFactory {

    companion object {
        private const val TAG = "@@LiveSessionActivity"
        private const val DEFAULT_SESSION_START_TIME: Int = -1;
        private const val UNINITIALIZE: Int = -1
        private const val STREAM_TYPE_HLS = "HLS"

        /**
         * Shares -1 with the session start default, so an unset class id is -1.
         */
        const val DEFAULT_ID = DEFAULT_SESSION_START_TIME
        /**
         * Also accepted as a message type by showSnackbar, where it gets the sky-blue banner
         * style.
         */
        const val DEFAULT_INT_VALUE = 0
        const val SINGLE_PARTICIPANT_COUNT = 1
    }

    var currentIndex: Int = UNINITIALIZE
    var classId: Int = DEFAULT_ID
    var isTutor: Boolean = false
    var isCameraEnabled: Boolean = false
    var isAudioOnly: Boolean = false
    var isAudioEnabled: Boolean? = false
    var isScreenSharing: Boolean = false
    var isPollPending2: Boolean = false
    var agoraMode: Int? = UNINITIALIZE
    var selectedIndex: Int = UNINITIALIZE
    var displayMode: Int = 1
    var streamType: String = STREAM_TYPE_HLS
    val mainHandler = Handler(Looper.getMainLooper())
    var sessionTitle = ""
    var sessionMode: String? = null
    var createdPollData: CreatedPollData? = null
    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var paramList = ParamList()
    var internetFlowDialog: AlertDialog? = null
    var durationText: TextView? = null
    var sessionStartTime: Long = 0
    var connectionLost: Boolean = false
    var disconnectingDialog: DisconnectingDialog? = null


    @SuppressLint("WrongConstant")
    fun showSnackbar(text: String, duration: Int, msgType: Int) {
        // Posted with zero delay, so the snackbar is built on the main thread after the current
        // work finishes, and never once the activity is finishing.
        postDelayed( {
            prepareSnackbar(text)
            // Show snackbar on the activity
            binding?.liveControlsLayout?.root?.visibility = View.VISIBLE
            val snackbarParent = findViewById<View>(R.id.flSnackbarParent)
            snackbar = Snackbar.f0(snackbarParent, text, duration)
            snackbar?.s(object:Snackbar.Callback() {

                // Marks the snackbar pending state as 1 on dismissal and 2 when shown. Neither is
                // recorded once the activity is finishing.
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    Logger.d(TAG, "onDismissed event: $event")
                    if (!isFinishing) {
                        getDataManager().setSnackbarPending(1)
                    }
                }

                override fun onShown(snackbar: Snackbar?) {
                    if (!isFinishing) {
                        Logger.d(TAG, " onShow: ")
                        getDataManager().setSnackbarPending(2)
                        showingSnackbar = true
                    }
                }
            })
            if (msgType == LiveMessageType.NETWORK_DISCONNECTED.ordinal) {
                this.snackbar?.k0(ContextCompat.d(this, R.color.color_FF4C4C))
            } else if (msgType ==  LiveMessageType.NETWORK_CONNECTED.ordinal) {
                this.snackbar?.k0(ContextCompat.d(this, R.color.color_34C176))
            } else if (msgType ==  LiveMessageType.SESSION_TIMER_UPDATE.ordinal || msgType == DEFAULT_INT_VALUE) {
                this.snackbar?.k0(ContextCompat.d(this, R.color.colorSkyBlue))
            } else if (msgType ==  LiveMessageType.TUTOR_NETWORK_DISCONNECTED.ordinal) {
                this.snackbar?.k0(ContextCompat.d(this, R.color.gray_dark))
            }

            // Known message types, and 0, get a full-width, centred banner. Any other type falls
            // to the else branch: a sky-blue, content-sized snackbar at the bottom.
            val params = if (msgType == LiveMessageType.NETWORK_DISCONNECTED.ordinal
                || msgType ==  LiveMessageType.NETWORK_CONNECTED.ordinal
                || msgType ==  LiveMessageType.SESSION_TIMER_UPDATE.ordinal
                || msgType ==  LiveMessageType.TUTOR_NETWORK_DISCONNECTED.ordinal
                || msgType == DEFAULT_INT_VALUE) {
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    val textview =
                        this@LiveSessionActivity.snackbar?.G()?.findViewById<View>(R.id.snackbar_text) as TextView
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        textview.textAlignment = View.TEXT_ALIGNMENT_CENTER;
                    } else{
                        textview.gravity = Gravity.CENTER_HORIZONTAL
                    }
                    val textSize = resources.getDimensionPixelSize(R.dimen._5ssp).toFloat()
                    textview.setTextSize(textSize)
                    this.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM;
                    // Tutor sessions lift the banner 190 px and other sessions 250 px above its
                    // bottom position.
                    if (isTutorSession()) {
                        this@LiveSessionActivity.snackbar?.G()?.translationY =  -190f
                    } else {
                        this@LiveSessionActivity.snackbar?.G()?.translationY = -250f
                    }
                }
            } else {
                this.snackbar?.k0(ContextCompat.d(this, R.color.colorSkyBlue))
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM
                }

            }
            this.snackbar?.G()?.layoutParams = params
            this.snackbar?.P(1)
            this.snackbar?.U()
            // Showing a banner while a poll is active and the tutor is connected also dismisses
            // that poll.
            if (isPollActive() && isTutorConnected()) {
                triggerDismissPoll()
            }
        }, 0L)
    }


    /**
     * Runs the action on the main looper only while the activity is not finishing, so late
     * callbacks never touch a closing screen. Afterwards it removes any queued copies of this same
     * runnable instance; other posted runnables are untouched.
     */
    fun postDelayed(action: () -> Unit, delayMillis: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!this@LiveSessionActivity.isFinishing) {
                    action()
                }
                mainHandler.removeCallbacks(this)
            }
        }, delayMillis)
    }

    fun setPollData(opData: CreatedPollData? , showPollStatic: Boolean) {
        // While the camera is enabled the poll data is ignored entirely, and the pending flag is
        // left as it was.
        if(!isCameraEnabled) {
            isPollPending2 = false
            // 65 is 'A' in ASCII. The code advances it for every option, including options that
            // have text, so an empty third option becomes "C". Past 26 options the labels run
            // beyond 'Z'.
            var alphaCode = 65
            createdPollData = opData
            // Options without text are labelled A, B, C... by their position
            createdPollData?.optionList?.forEach {
                if (it.text == "") it.text = alphaCode.toChar().toString()
                alphaCode += 1
            }
            // Existing responses are kept; an empty list is set only when there are none.
            if(!mLiveSessionViewModel.hasPollResponses()) {
                mLiveSessionViewModel.setPollResponses(ArrayList())
            }
            runOnUiThread {
                onPollStateChanged(showPollStatic , this)
            }

        }
    }

    fun setDefaultParticipantCount() {
        // Only tutors with participant count enabled see the starting count of one out of one.
        if(mLiveSessionViewModel.isParticipantCountEnabled() && isTutor) {
            Logger.d(TAG, "setDefaultParticipantCountForTutor: inside if")
            binding?.liveControlsLayout?.tvParticipantCount?.text = mLiveSessionViewModel.getParticipantCountText(SINGLE_PARTICIPANT_COUNT,
                SINGLE_PARTICIPANT_COUNT
            )
        }
    }

    fun setHostDetails(hostName: String) {
        binding?.hostDetailsLayout?.root?.let {
            ViewUtils.show(it)
        }
        binding?.hostDetailsLayout?.tvHostName?.text = hostName
        binding?.hostDetailsLayout?.ivHostImage?.let {
            com.bumptech.glide.Glide.w(this).o(getDataManager().getUserImageUrl()).e().D0(it)
        }
        (binding?.hostDetailsLayout?.tvClose)?.setOnClickListener { view -> onCloseClicked(this, view) }
    }

    /**
     * The given provider is not used; a new DefaultMediaSourceFactory bound to this activity is
     * returned.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSourceFactory {
        return DefaultMediaSourceFactory(this@LiveSessionActivity)
    }

    /**
     * The leaving callback is handed to the UI thread. The closed event, which carries the
     * possibly null audio flag, the store reset and the resource release then follow in that order
     * before finish().
     */
    fun leaveSession() {
        runOnUiThread {
            onSessionLeaving(this)
        }
        (this.application as ValmeraApplication).getEventBus()
            .send(LiveSessionClosedEvent(isAudioEnabled))
        SessionStore.reset()
        releaseResources()
        finish()
    }

    fun showDisconnectingDialog() {
        disconnectingDialog = DisconnectingDialog.newInstance(getString(R.string.disconnecting), "")
        disconnectingDialog?.show(supportFragmentManager, TAG)
    }

    fun initSession() {
        Logger.d(TAG, "initSession: ")
        // -1 means no session is selected, and then nothing happens.
        if (selectedIndex != -1) {
            val sessionTitleWithTime =
                "$sessionTitle ${
                    StringUtils.formatDate(
                        Calendar.getInstance().timeInMillis,
                        DateUtils.TIMESTAMP_FORMAT
                    )
                }"
            // After a lost connection the session is only reconnected. No observers are added and
            // the timestamped title is not used.
            if(connectionLost) {
                mLiveSessionViewModel.reconnectSession()
                return
            }

            // For session type 1, a rejoining tutor loads the existing session, while everyone
            // else goes through the join observer.
            if (getDataManager().getLiveSessionType() == 1) {
                if (isTutor) {
                    if (paramList.rejoin) {
                        mLiveSessionViewModel.getExistingSessionLiveData().i(
                            this
                        ) {
                            onExistingSessionLoaded(this, it)
                        }
                        mLiveSessionViewModel.fetchRejoinSession(paramList.entityType, selectedIndex)
                    } else {
                        observeJoinSession()
                    }
                } else {
                    observeJoinSession()
                }
            } else {
                // For other types, tutors fetch their own session, and students join with the
                // title plus the current timestamp.
                if (isTutor) {
                    mLiveSessionViewModel.getExistingSessionLiveData().i(
                        this
                    ) {
                        onExistingSessionUpdated(this, it)
                    }
                    mLiveSessionViewModel.fetchTutorSession(selectedIndex, agoraMode)
                } else {
                    mLiveSessionViewModel.getExistingSessionLiveData().i(
                        this
                    ) {
                        onExistingSessionResult(this, it)
                    }
                    mLiveSessionViewModel.joinSession(
                        selectedIndex,
                        isTutor,
                        sessionMode,
                        currentIndex,
                        classId,
                        sessionTitleWithTime,
                        agoraMode,
                        paramList
                    )
                }
            }
        }
    }

    fun observeInternetFlowDialog() {
        Logger.d(TAG, "observeInternetFlowNotWorkingDialog: ")
        // The dialog is created once and reused, but the observer below is added on every call.
        if(internetFlowDialog == null) {
            trackCallSource(
                6,
                "initialiseFallbackAlertDialog"
            )
            internetFlowDialog = createNetworkFailedDialog()

        }
        mLiveSessionViewModel.getInternetFlowNotWorkingLiveData().i(
            this
        ) {
            observeInternetFlowNotWorkingDialog(this, it)
        }
    }

    fun setLeaveButtonText() {
        val text = if (isTutor) getString(R.string.end_live) else getString(R.string.leave)
        binding?.liveControlsLayout?.tvLeave?.text = text
    }

}
