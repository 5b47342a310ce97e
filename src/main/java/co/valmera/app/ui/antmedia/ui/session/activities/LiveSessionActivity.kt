package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.media.projection.MediaProjectionManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.antmedia.ui.session.LiveClassService
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.antmedia.ui.session.popup.BitratePopupMenu
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.data.DataManager
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener
import javax.inject.Inject

/**
 * Silences unused-member warnings for this class.
 */
@Suppress("unused")
class LiveSessionActivity :
    BaseActivity(),
    Player.Listener,
    MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {


    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var compositeDisposable: io.reactivex.disposables.CompositeDisposable

    @Inject
    lateinit var preferenceManager: SchedulerProvider

    var isResumeHandled = false

    /**
     * Readable from outside, but only this class assigns it.
     */
    var binding: LiveSessionBinding? = null
        private set
    private var bitratePopupMenu2: BitratePopupMenu? = null
    private var player: SimpleExoPlayer? = null
    private var bitratePopupMenu: androidx.appcompat.app.AlertDialog? = null
    private var noticeDialog: androidx.appcompat.app.AlertDialog? = null
    private var internetFlowDialog: androidx.appcompat.app.AlertDialog? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    private var playerReady = false
    /**
     * Starting playback state: position 0, first window, and playing as soon as the player is
     * ready.
     */
    private var playbackPosition = 0L
    private var currentWindowIndex = 0
    private var playWhenReady = true
    private var pollResults = ArrayList<PollResultData>()
    private var selectedOption: OptionData? = null
    private var durationLimit: Long = 0L
    private var countDownTimer: CountDownTimer? = null
    private var createdPollData: CreatedPollData? = null
    private var logMessages: List<String> = ArrayList()
    private var endDialog: androidx.appcompat.app.AlertDialog? = null
    private var hlsUrl: String? = null
    var liveSessionViewModel: LiveSessionViewModel? = null
    private var connectionLost = false
    private var isConnected = false
    var serviceConnection: ServiceConnection? = null
    private var snackbar: Snackbar? = null
    private var countdownView: TextView? = null
    private var statusText: TextView? = null
    private var durationText: TextView? = null
    private var reconnecting = false
    private var sessionTimer: ConfirmDialog? = null
    private var lastSessionName: String? = null
    private var isTutor = false
    private var isCameraEnabled = false
    private var mediaProjectionManager: MediaProjectionManager? = null
    private var isScreenSharing = false
    private var localVideoTrack: HMSVideoTrack? = null
    private var isBusy = false
    private var videoDisabled = false
    private var cameraSwitching = false
    private var isAudioOnly = false
    private var snackbarMessage: String = ""

    var streamName: String? = ""
    /**
     * Defaults to "HLS" until something assigns another type.
     */
    var streamType: String? = "HLS"
    var batchCode: String? = ""
    private var secondaryId: String? = ""
    private var entityType: String? = ""
    private var isAudioEnabled = false
    /**
     * Nullable, with -1 as the starting value.
     */
    private var agoraMode: Int? = -1
    private var isConnectionError = false
    var isFirstResume: Boolean = true
    private var leftLayout: LinearLayout? = null
    private var bottomControlsLayout: LinearLayout? = null
    private var isHideScheduled = false
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var isAudioMuted = false
    private var isVideoOff = false
    /**
     * Starts at -1 until a camera type is assigned.
     */
    private var cameraType = -1
    private var helper: me.toptas.fancyshowcase.FancyShowCaseQueue? = null
    private var chatOpen = false
    private var disconnectingDialog: DisconnectingDialog? = null
    private var showcaseCta1Text: TextView? = null
    private var showcaseCta2Text: TextView? = null
    private var isActivityVisible = false
    private var observeError = false
    private var isPlayerInitialised: Boolean = false
    private var isPollPending: Boolean = false
    /**
     * Starts at -1, which lies outside any valid list index.
     */
    private var selectedIndex = -1
    private var micMuted: Boolean = false
    private var isStudentPresent: Boolean = false
    private var isJoinPending = false
    private var isAwaitingRejoin = false
    private var sessionStartTime = 0L
    private var elapsedTime = 0L
    private var lastUpdateTime = 0L
    private var classStarted = false
    private var isEnded = false
    private var isSessionRestored = false
    private var screenType: String? = null
    var sessionMode: String? = null
    private var reconnectCount = 0
    private var isSessionVisible = false
    private var isReconnecting = false
    private var isCallEnding = false

    /**
     * Starts at -1 until a class id is assigned.
     */
    private var classId: Int = -1
    var paramList: ParamList = ParamList()

    private var isBackAllowed = false
    var sessionTitle: String = ""

    private var chatSubscription: androidx.appcompat.app.AlertDialog? = null
    private var isMicOn = false
    private var currentIndex = -1
    private var updateMessage: String? = null

    private var currentPageIndex = 1

    private var currentRoleIndex = 1

    var isRoleChangePending: Boolean = false
    var liveClassService: LiveClassService? = null
    var liveServiceConnection: ServiceConnection? = null

    private var activeSpeakerId: String? = null

    var privatecall: Boolean? = false

    /**
     * Delay in milliseconds before postSystemUiHide re-applies fullscreen; 7000L is 7 seconds.
     */
    var timeoutMillis = 7000L

    /**
     * Lazy, so the factory is built on first use with this activity as the Context, after
     * construction has finished.
     */
    private val dataSourceFactory by lazy {
        DefaultDataSourceFactory(this, null, DefaultHttpDataSource.Factory())
    }

    /**
     * A single lazily created Runnable means every post uses the same object, which lets a pending
     * run be matched and removed from a Handler.
     */
    private val disposeRunner by lazy {
        Runnable {
            resetPollState()
        }
    }

    /**
     * Static entry points that take the activity explicitly and forward to its members, including
     * private ones.
     */
    companion object {
        fun showDisconnectingDialog(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.showDisconnectingDialog()
        }

        fun toggleAspectRatio(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.toggleAspectRatio()
        }

        fun updateSessionViews(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.updateSessionViews()
        }

        fun postDisposeOnUi(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.postDisposeOnUi()
        }

        fun onMetaDataFailure(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.onMetaDataFailure()
        }

        fun updateStreamViews(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.updateStreamViews()
        }

        fun disposeHlsView(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.disposeHlsView()

        }

        fun handleMetaDataUpdate(liveSessionActivity: LiveSessionActivity, metaData: HMSMetaDataValues) {
            liveSessionActivity.handleMetaDataUpdate(metaData)
        }

        fun updateStageViews(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.updateStageViews()
        }

        fun endHmsRoom(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.endHmsRoom()
        }

        fun showTutorName(liveSessionActivity: LiveSessionActivity, tutorName: String) {
            liveSessionActivity.showTutorName(tutorName)
        }

        fun resetPollState(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.resetPollState()
        }

        /**
         * The join result is applied first, so loadHlsStream runs against the updated state. The
         * HLS stream is loaded only when the response carries a non-empty hlsUrl.
         */
        fun onJoinV3Response(liveSessionActivity: LiveSessionActivity, it: JoinHmsSessionResponseV3) {
            liveSessionActivity.handleJoinHmsSessionResponse(it)
            if (ViewUtils.hasValue(it.data.hms.hlsUrl)) {
                liveSessionActivity.loadHlsStream()
            }
        }

        /**
         * Needs no activity instance. It always logs, but the stream event is sent only for a
         * non-null url.
         */
        fun onPublishStarted2(url: String?) {
            Logger.d("@@LiveSessionActivity", "onPublishStarted: $url")
            url?.let {
                SessionHolder.getInstance().sendStreamEvent(false, 154, it)
            }
        }

        fun endLiveSession(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.endLiveSession()
        }

        fun stopSession(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.stopSession()
        }

        fun scheduleMicToggle(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.scheduleMicToggle()
        }

        /**
         * A null response skips both the join handling and the HLS load.
         */
        fun onJoinResponse(liveSessionActivity: LiveSessionActivity, data: JoinHMSSessionResponseModel?) {
            data?.let { liveSessionActivity.handleJoinSessionResponse(it) }
            if (data != null && ViewUtils.hasValue(data.data.hlsUrl)) {
                liveSessionActivity.loadHlsStream()
            }
        }

        fun leaveSession(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.leaveSession()
        }

        fun pausePlayer(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.pausePlayer()
        }

        fun updateControlViews(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.updateControlViews()
        }

        fun showCustomToastMessage(liveSessionActivity: LiveSessionActivity, message: String, iconResId: Int?) {
            liveSessionActivity.showCustomToastMessage(message, iconResId)
        }

        fun performCleanUp2(liveSessionActivity: LiveSessionActivity, streamId: Long) {
            liveSessionActivity.performCleanUp2(streamId)
        }

        fun getStreamName(liveSessionActivity: LiveSessionActivity): String? {
            return liveSessionActivity.streamName
        }

        fun handleLeaveAction(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.handleLeaveAction()
        }

        fun onHelperClick(liveSessionActivity: LiveSessionActivity, helperView: View?) {
            // Does nothing when helper is null.
            liveSessionActivity.helper?.let { helper ->
                helper.d()
            }
        }

        fun getBitratePopupMenu2(liveSessionActivity: LiveSessionActivity): BitratePopupMenu? {
            return liveSessionActivity.bitratePopupMenu2
        }

        fun onPollCreated(
            liveSessionActivity: LiveSessionActivity,
            data: CreatedPollData,
            currentSelectedOption: OptionData
        ) {
            liveSessionActivity.onPollOptionSelected(data, currentSelectedOption)
        }

        fun onShowcaseClick(liveSessionActivity: LiveSessionActivity, view: View) {
            // Does nothing when helper is null or when e() returns null.
            liveSessionActivity.helper?.let { it ->
                it.e()?.u()
            }
        }

        fun getCreatedPollData(liveSessionActivity: LiveSessionActivity): CreatedPollData? {
            return liveSessionActivity.createdPollData
        }

        fun toggleSnackbar(liveSessionActivity: LiveSessionActivity, shouldShowSnackbar: Boolean) {
            liveSessionActivity.toggleSnackbar(shouldShowSnackbar)
        }

        fun getSnackbarMessage(liveSessionActivity: LiveSessionActivity): String {
            return liveSessionActivity.snackbarMessage
        }

        fun handleReconnectAction(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.handleReconnectAction()
        }

        fun getBitratePopupMenu(liveSessionActivity: LiveSessionActivity): androidx.appcompat.app.AlertDialog? {
            return liveSessionActivity.bitratePopupMenu
        }

        fun logAudioError(
            liveSessionActivity: LiveSessionActivity,
            exception: java.lang.Exception,
            fromEvent: Boolean
        ) {
            liveSessionActivity.logAudioError(exception, fromEvent)
        }

        fun getMainHandler(liveSessionActivity: LiveSessionActivity): Handler {
            return liveSessionActivity.mainHandler
        }

        fun reportError(
            liveSessionActivity: LiveSessionActivity,
            exception: ExoPlaybackException,
            fromEvent: Boolean
        ) {
            liveSessionActivity.reportError(exception, fromEvent)
        }

        fun getVideoTrack2(liveSessionActivity: LiveSessionActivity): HMSVideoTrack? {
            return liveSessionActivity.localVideoTrack
        }

        fun handlePlayerRelease(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.handlePlayerRelease()
        }

        fun onSuccessResult(liveSessionActivity: LiveSessionActivity, result: String?) {
            // Precondition: result must be non-null, since the !! throws on null. The check is a
            // case-sensitive substring match, so any result containing "success" counts. The
            // session is stopped before the success screen is shown.
            if (result!!.contains("success")) {
                liveSessionActivity.stopSession()
                liveSessionActivity.showSuccessScreen()

            }
        }

        fun getSelectedIndex(liveSessionActivity: LiveSessionActivity): Int {
            return liveSessionActivity.selectedIndex
        }

        fun handlePlayerRestart(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.handlePlayerRestart()
        }

        fun getBinding(liveSessionActivity: LiveSessionActivity): LiveSessionBinding? {
            return liveSessionActivity.binding
        }

        fun setChatOpen(liveSessionActivity: LiveSessionActivity, newChatOpen: Boolean) {
            liveSessionActivity.chatOpen = newChatOpen
        }

        fun getLiveSessionViewModel(liveSessionActivity: LiveSessionActivity): LiveSessionViewModel? {
            return liveSessionActivity.liveSessionViewModel
        }

        fun setMicMuted(liveSessionActivity: LiveSessionActivity, newMicMuted: Boolean) {
            liveSessionActivity.micMuted = newMicMuted
        }

        /**
         * Does nothing while binding is null.
         */
        fun hideNetworkLayout(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.binding?.layoutNetworkError?.root?.let { ViewUtils.hide(it) }
        }

        fun getNoticeDialog(liveSessionActivity: LiveSessionActivity): androidx.appcompat.app.AlertDialog? {
            return liveSessionActivity.noticeDialog
        }

        fun setBitratePopupMenu2(
            liveSessionActivity: LiveSessionActivity,
            bitratePopupMenu: BitratePopupMenu?
        ) {
            liveSessionActivity.bitratePopupMenu2 = bitratePopupMenu
        }

        fun finishActivity(liveSessionActivity: LiveSessionActivity, toolbar: View?) {
            liveSessionActivity.finish()
        }

        fun getSelectedOption(liveSessionActivity: LiveSessionActivity): OptionData? {
            return liveSessionActivity.selectedOption
        }

        fun setRoleChangePending(
            liveSessionActivity: LiveSessionActivity,
            newRoleChangePending: Boolean
        ) {
            liveSessionActivity.isRoleChangePending = newRoleChangePending
        }

        fun postSystemUiHide(liveSessionActivity: LiveSessionActivity, visibility: Int) {
            // Acts only when the fullscreen bit is clear, which means the system bars have become
            // visible. For example, visibility 0 schedules the reset, while any value with
            // SYSTEM_UI_FLAG_FULLSCREEN set does nothing. After timeoutMillis the decor view's
            // flags are replaced by SYSTEM_UI_FLAG_FULLSCREEN alone, so every other flag is
            // cleared.
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                liveSessionActivity.apply {
                    runDelayed({
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                    }, timeoutMillis)
                }
            }
        }

        fun onRoleClick(position: Int, liveSessionActivity: LiveSessionActivity, v: View?) {
            // Fixed position-to-action mapping: 0 joins, 1 loads the HLS stream and 2 ends the
            // session. Any other position is ignored.
            when (position) {
                0 -> {
                    liveSessionActivity.joinSession()
                }

                1 -> {
                    liveSessionActivity.loadHlsStream()
                }

                2 -> {
                    liveSessionActivity.endLiveSession()
                }

            }
        }

        fun getParamList(liveSessionActivity: LiveSessionActivity): ParamList {
            return liveSessionActivity.paramList
        }

        fun setReconnecting(liveSessionActivity: LiveSessionActivity, newReconnecting: Boolean) {
            liveSessionActivity.reconnecting = newReconnecting
        }

        fun updateChatBadge(liveSessionActivity: LiveSessionActivity, unreadCount: Int) {
            // When the chat is visible, the unread count is reset instead of showing a badge.
            // Otherwise the badge is capped for display: 42 shows "42", and 150 shows "99+".
            if (unreadCount > 0) {
                if (liveSessionActivity.getChatFragment().isVisible) {
                    SessionHolder.getInstance().resetUnreadCount()
                } else {
                    liveSessionActivity.binding?.tvChatBadge?.let { ViewUtils.show(it) }
                    if (unreadCount > 99) {
                        liveSessionActivity.binding?.tvChatBadge?.text = "99+"
                    } else {
                        liveSessionActivity.binding?.tvChatBadge?.text = unreadCount.toString()
                    }
                }
            } else {
                // The count is zero or negative here, so the text is refreshed and the badge is
                // then hidden.
                if (unreadCount > 99) {
                    liveSessionActivity.binding?.tvChatBadge?.text = "99+"
                } else {
                    liveSessionActivity.binding?.tvChatBadge?.text = unreadCount.toString()
                }
                liveSessionActivity.binding?.tvChatBadge?.let { ViewUtils.hide(it) }
            }
        }

        fun getCameraType(liveSessionActivity: LiveSessionActivity): Int {
            return liveSessionActivity.cameraType
        }

        fun setClassStarted(liveSessionActivity: LiveSessionActivity, newClassStarted: Boolean) {
            liveSessionActivity.classStarted = newClassStarted
        }

        fun getPlayer(liveSessionActivity: LiveSessionActivity): SimpleExoPlayer? {
            return liveSessionActivity.player
        }

        fun setEnded(liveSessionActivity: LiveSessionActivity, newEnded: Boolean) {
            liveSessionActivity.isEnded = newEnded
        }

        fun showPausedVideoLabel(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.binding?.tvPausedVideo?.text = liveSessionActivity.resources.getText(co.valmera.app.R.string.you_paused_video)
            liveSessionActivity.binding?.tvPausedVideo?.visibility = View.VISIBLE
        }

        fun showErrorDialog(liveSessionActivity: LiveSessionActivity, errorMsg: String?) {
            // A null or empty message falls back to the generic retry text. Tutors see it in a
            // popup, and everyone else gets the full error screen.
            val finalError =
                if (errorMsg.isNullOrEmpty()) liveSessionActivity.getString(co.valmera.app.R.string.something_went_wrong_try_again) else errorMsg
            if (liveSessionActivity.isTutor) {
                liveSessionActivity.bitratePopupMenu?.i(finalError)
                liveSessionActivity.bitratePopupMenu?.show()
            } else {
                liveSessionActivity.showErrorScreen(finalError)
            }
        }

        /**
         * Each step is skipped when binding or the network error layout is null. The layout is
         * made visible before its message and image are filled in.
         */
        fun showNetworkFailure(liveSessionActivity: LiveSessionActivity, msg: String) {
            liveSessionActivity.binding?.layoutNetworkError?.root?.let { ViewUtils.show(it) }
            liveSessionActivity.binding?.layoutNetworkError?.tvNetworkMessage?.text = msg
            liveSessionActivity.binding?.layoutNetworkError?.ivNetworkState?.let {
                com.bumptech.glide.Glide.w(liveSessionActivity)
                    .n(co.valmera.app.R.drawable.ic_network_failed_loading)
                    .e()
                    .D0(it)
            }
        }

        fun getSnackbar(liveSessionActivity: LiveSessionActivity): Snackbar? {
            return liveSessionActivity.snackbar
        }

        fun setConnected(liveSessionActivity: LiveSessionActivity, CONNECTED: Boolean) {
            liveSessionActivity.isConnected = CONNECTED
        }

        fun showMicDisabledToast(liveSessionActivity: LiveSessionActivity) {
            val message: String = liveSessionActivity.getString(co.valmera.app.R.string.mic_disabled)
            liveSessionActivity.showCustomToastMessage(
                message,
                co.valmera.app.R.drawable.ic_new_microphone_toast_off
            )
        }

        /**
         * Re-runs every view initialiser in a fixed order: player, poll, chat, controls,
         * participants, stage, toolbar, network.
         */
        fun resetUiState(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.initPlayerViews()
            liveSessionActivity.initPollViews()
            liveSessionActivity.initChatViews()
            liveSessionActivity.initControlViews()
            liveSessionActivity.initParticipantViews()
            liveSessionActivity.initStageViews()
            liveSessionActivity.initToolbarViews()
            liveSessionActivity.initNetworkViews()
        }

        fun showJoinErrorDialog(liveSessionActivity: LiveSessionActivity, errorMsg: String?) {
            // Uses the same null or empty fallback as showErrorDialog before showing the message.
            val finalError = if (errorMsg.isNullOrEmpty()) liveSessionActivity.getString(co.valmera.app.R.string.something_went_wrong_try_again) else errorMsg
            liveSessionActivity.chatSubscription?.i(finalError)
            liveSessionActivity.chatSubscription?.show()
        }

        fun getTrackSelector(liveSessionActivity: LiveSessionActivity): DefaultTrackSelector? {
            return liveSessionActivity.trackSelector
        }

        fun setSnackbarMessage(liveSessionActivity: LiveSessionActivity, snackbarMessage: String) {
            liveSessionActivity.snackbarMessage = snackbarMessage
        }
    }
}
