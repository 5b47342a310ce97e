package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.DialogInterface
import android.content.ServiceConnection
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.live.events.RoomUpdatedEvent
import co.valmera.app.ui.live.model.ParticipantStatus
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.live.session.main.metadata.HmsMetaDataProcessor
import co.valmera.app.ui.live.session.main.repository.PollRepository
import co.valmera.app.ui.live.session.main.repository.SessionRepository
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {

    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var disconnectingDialog: DisconnectingDialog? = null
    private var connectionLost: Boolean = false
    private var snackbar: Snackbar? = null
    private lateinit var trackSelector: DefaultTrackSelector
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    private var sessionMode: String? = null
    private var entityType: String? = null
    private var hlsUrl: String? = null
    private var serviceConnection: ServiceConnection? = null
    private var isActivityVisible: Boolean = false
    private var isAudioOnlySession: Boolean = false
    private var isOverlayVisible: Boolean = false
    private var retryCount: Int = 0
    private var isTutor: Boolean = false
    private var participantRole: Int = 1
    private var sessionId: Int = -1
    private var selectedIndex: Int = -1
    private var snackbarMessage: String = ""
    private var isMicEnabled: Boolean? = false
    private var isAudioEnabled: Boolean = false
    private var sessionTitle: String = ""
    private var videoDisabled: Boolean = false
    private var createdPollData: CreatedPollData? = null

    private var paramList = ParamList()

    private val sessionRepository by lazy { SessionRepository() }
    private val pollRepository by lazy { PollRepository() }

    /**
     * Hands received session metadata to the processor with the success and failure callbacks.
     */
    private fun onHmsMetaDataReceived(values: HMSMetaDataValues) {
        HmsMetaDataProcessor.processMetaData(
            values,
            ::onHmsSessionMetaDataSuccess,
            ::onHmsSessionMetaDataFailure
        )
    }

    /**
     * Retry action of the HMS error dialog: resets the error state, waits a second and rejoins.
     */
    private fun onHmsErrorDialogRetry(dialog: DialogInterface?, which: Int) {
        // Tied to the activity lifecycle, so destroying the activity during the wait cancels the
        // rejoin. When offline, the toast is shown but the rejoin still goes ahead.
        lifecycleScope.launch(Dispatchers.Main) {
            if (!isInternetAvailable) {
                showToast(R.string.connection_error)
            }
            isHmsErrorShown = false
            isRejoining = true
            delay(1000L)
            // The dialog stays open during the one-second wait and is closed just before
            // rejoining.
            dialog?.dismiss()
            rejoinHmsSession()
        }
    }

    private fun applySessionMetaDataOnUi(hmsMetaDataValues: HMSMetaDataValues) {
        applySessionMetaData(hmsMetaDataValues)
    }

    fun getDisconnectingDialog(): DisconnectingDialog? {
        return disconnectingDialog
    }

    fun isStatusSnackbarShowing(): Boolean {
        // True only while a snackbar exists, is shown and holds one of these three status
        // messages; any other message returns false.
        return (snackbar != null && snackbar!!.isShown && snackbarMessage == getString(R.string.waiting_for_video))
                ||
                snackbar != null && snackbar!!.isShown && snackbarMessage == getString(R.string.no_internet_error)
                || snackbar != null && snackbar!!.isShown && snackbarMessage == getString(R.string.tutor_facing_connectivity_issues)
    }

    fun handleJoinHmsSessionResponse(response: JoinHmsSessionResponseV3) {
        hlsUrl = response.data.hms.hlsUrl
        Logger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        val delay: Long = 0
        runAfterDelay({
            if (isTutorSession()) {
                showMessage(getString(R.string.joining_the_live_session))
                triggerResetHandRaise()
            }
            binding?.content?.entityName?.text = response.data.entityName
        }, delay)
        hlsUrl = response.data.hms.hlsUrl

        Logger.d(
            "@@LiveSessionActivity",
            "joinHMSSession: response received: url: $hlsUrl"
        )
        Logger.d(
            "@@LiveSessionActivity",
            "joinHMSSession: token: ${response.data.hms.token}"
        )
        mLiveSessionViewModel.setStreamKey(response.data.hms.streamKey)
        mLiveSessionViewModel.setToken(response.data.hms.token)
        // A missing meeting URL is stored as an empty string.
        mLiveSessionViewModel.setMeetingUrl(response.data.hms.meetingUrl ?: "")
        mLiveSessionViewModel.setRejoinDelay(response.data.hms.rejoinDelay)

        // The boolean is stored as 1 for enabled and 0 for disabled.
        mLiveSessionViewModel.setWatermarkAnimation(
            if (response.data.liveWatermark.isTextAnimationEnabled) 1 else 0
        )
        mLiveSessionViewModel.setEntityName(response.data.entityName)
        entityType = response.data.entityType

        // Only a true value is written; false leaves the current mirroring setting unchanged.
        if (response.data.hms.screenMirroring)
            mLiveSessionViewModel.setScreenMirroring(1)

        mLiveSessionViewModel.setEchoCancellation(response.data.hms.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(response.data.hms.doubleStudentCount)

        setDefaultParticipantCount()

        mLiveSessionViewModel.setHideStudentCount(response.data.hms.hideStudentCount)
        setStatusVisibility(response.data.hms.hideStudentCount)

        //setting hybrid session and zero lag from api
        val isHybridSession = response.data.hms.hybridSession
        mLiveSessionViewModel.setHybridSession(isHybridSession)

        // A hybrid session forces zero lag and hand raise off, whatever values the response
        // carries.
        if (isHybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(response.data.hms.zeroLag)
            val isAllowedHandRaise = response.data.hms.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(isAllowedHandRaise)

            // Hand raise state and visibility are only set in mode "0"; other modes keep their
            // current state.
            if (sessionMode == "0") {
                mLiveSessionViewModel.setHandraiseEnabled(isAllowedHandRaise)
                mLiveSessionViewModel.setHandraiseVisible(isAllowedHandRaise)
            }
        }
        // In a hybrid session only the tutor starts the HMS SDK; otherwise every participant does.
        // This reads the hybrid flag stored just above.
        if (mLiveSessionViewModel.isHybridSession()) {
            if (isTutor) {
                initHmsSdk(response.data.hms.token)
            }
        } else {
            initHmsSdk(response.data.hms.token)
        }
        mLiveSessionViewModel.setLoading(false)
        setLeaveButtonText()
        startSessionTimer()
        postDelayed(3000L)
    }

    fun setViewModelData() {
        Logger.d("@@LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setParticipantName(getParticipantName())
        mLiveSessionViewModel.setParticipantRole(participantRole)
        mLiveSessionViewModel.setSelectedIndex(selectedIndex.toString())
        mLiveSessionViewModel.setSessionTitle(sessionTitle)
    }

    fun saveTrackSelectorParameters() {
        // The lateinit selector may not be created yet; reading it then would throw. In that case
        // trackParameters keeps its previous value.
        if (::trackSelector.isInitialized) {
            trackParameters = trackSelector.parameters
        }
    }

    override fun getSessionRepository(): SessionRepository {
        return sessionRepository
    }

    override fun isTutorSession(): Boolean {
        return isTutor
    }

    override fun onPollOptionSelected(option: OptionData) {
        // A vote is sent only while time remains and a poll is held. With no poll data the
        // selection is silently dropped.
        if (!mLiveSessionViewModel.isTimeExceeded()) {
            createdPollData?.let {
                submitPollOption(it, option)
            }
        } else {
            showToast(R.string.time_over_poll)
        }

    }

    override fun setSnackbarClipToOutline(shouldClip: Boolean) {
        // Throws if the layout has no flSnackbarParent view, because the result is typed non-null.
        val flSnackBar: FrameLayout = findViewById(R.id.flSnackbarParent)
        flSnackBar.clipToOutline = shouldClip
    }

    fun setStatusText(text: String) {
        binding?.avatar?.statusTextView?.text = text
    }

    override fun getPollRepository(): PollRepository {
        return pollRepository
    }

    /**
     * Observe the join response
     */
    fun observeJoinSession() {
        Logger.d("@@LiveSessionActivity", "joinHMSSession: isTutor: $isTutor")
        // Clears previous state before a new join, so values from an earlier attempt are not
        // reused.
        mLiveSessionViewModel.resetState()

        // A session version of 1 uses the V3 response; any other value uses the older join model.
        // The observer is attached before the join request starts.
        if (getDataManager().sessionVersion == 1) {
            mLiveSessionViewModel.joinV3Response().observe(this) { handleJoinHmsSessionResponse(it) }
        } else {
            mLiveSessionViewModel.joinResponse()
                .observe(this) { handleJoinHmsSessionModel(it) }
        }
        mLiveSessionViewModel.joinSession(paramList)
    }

    override fun onPublishStarted(streamName: String?) {
        Logger.d("@@LiveSessionActivity", "onPublishStarted: ")
        if (!mLiveSessionViewModel.isStreamLive()) {
            Logger.d("@@LiveSessionActivity", "onPublishStarted: creating participant")
            // When the stream is not yet live, the local user is added at the front of the list
            // with the REJECTED status ordinal. The refresh and event then update the room views.
            val participants = RoomParticipants(
                getParticipantName(),
                SessionHolder.instance.name,
                android.R.drawable.sym_contact_card,
                false,
                false,
                ParticipantStatus.REJECTED.ordinal,
                participantRole,
                getDataManager().userId,
                "",
                false,
                null,
                null
            )
            SessionHolder.instance.participants.add(0, participants)
            SessionHolder.instance.participants.size
            SessionHolder.instance.refresh()
            SessionHolder.instance.events().post(RoomUpdatedEvent())
            showPollForRejoin()
        } else {
            runOnUiThread {
                Logger.d("@@LiveSessionActivity", "onPublishStarted: $streamName")
            }
        }
        // This scope is not tied to the activity lifecycle, so the coroutine keeps running after
        // the activity is destroyed.
        CoroutineScope(Dispatchers.Default).launch {
            if (isActivityVisible) {
                showWaitingState()
            } else if (getDataManager().currentSessionId == sessionId.toString() && !isPublishing) {
                delay(publishTimeoutMillis)
            }
        }
    }

    override fun onViewActive() {
        Logger.d("@@LiveSessionActivity", "setViewActive: ")
        showFeatureTour()
        // The bars are hidden only when the session is audio-only and the overlay is showing.
        if (isAudioOnlySession && isOverlayVisible) {
            hideVideoBottomTopViews()
        }
    }

}
