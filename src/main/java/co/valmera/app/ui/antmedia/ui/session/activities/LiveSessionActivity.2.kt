package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.gone
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.visible
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener
import java.util.ArrayList

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var listPosition: Int = -1
    private var isPollOpen = false

    private var sessionStartTime = 0L
    private var isAudioOnly: Boolean = false
    private var snackbar: Snackbar? = null

    private var disconnectingDialog: DisconnectingDialog? = null

    private var timeoutMillis = 7000L
    private var selectedOption: OptionData? = null

    private var isCallEnding = false
    private var firstConnectCheck = true
    private var hlsUrl: String = ""
    private var hmsSessionState: String? = null

    private var localVideoTrack: HMSVideoTrack? = null

    private var sessionErrorDialog: AlertDialog? = null
    private var endSessionErrorDialog: AlertDialog? = null
    private var internetFlowDialog: AlertDialog? = null

    private var createdPollData: CreatedPollData? = null

    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var serviceConnection: ServiceConnection? = null

    private var isEnded: Boolean = false
    private var isTutor: Boolean = false
    private var isJoinPending: Boolean = false
    private var isSharingScreen: Boolean = false
    private var tutorDisconnected: Boolean = false
    private var studentDisconnected: Boolean = false

    private var pollResults: ArrayList<PollResultData> = ArrayList()

    private var agoraMode: Int? = -1
    private var sessionTitle: String = ""
    private var currentIndex = -1
    private var cameraType: Int = -1
    private var handRaiseClicked: Boolean = false

    private fun onSessionErrorResponse(
        activity: LiveSessionActivity,
        responses: ErrorResponses
    ) {
        // 0: joining failed, 1: starting failed, 2: ending failed
        when (responses.code) {
            0 -> {
                // A failed join marks the join as pending for both tutors and participants.
                activity.isJoinPending = true
                if (activity.isTutor) {
                    activity.sessionErrorDialog?.setMessage(
                        activity.getString(R.string.failed_to_join_the_live_session))
                    activity.sessionErrorDialog?.show()

                    // The disconnecting dialog is dismissed so that only the error dialog stays on
                    // screen.
                    activity.disconnectingDialog?.dismiss()
                } else {
                    activity.showParticipantCard(
                        responses.code,
                        activity.getString(R.string.failed_to_join_the_live_session)
                    )
                }
            }

            1 -> {
                if (activity.isTutor) {

                    activity.sessionErrorDialog?.setMessage(
                        activity.getString(R.string.failed_to_start_the_live_session))
                    activity.sessionErrorDialog?.show()

                    activity.disconnectingDialog?.dismiss()
                } else {
                    activity.showParticipantCard(
                        responses.code,
                        activity.getString(R.string.failed_to_start_the_live_session)
                    )
                }
            }

            2 -> {
                if (activity.isTutor) {
                    activity.endSessionErrorDialog?.setMessage(
                        activity.getString(R.string.failed_to_end_the_live_session)
                    )
                    activity.endSessionErrorDialog?.show()

                    activity.disconnectingDialog?.dismiss()
                } else {
                    activity.showParticipantCard(
                        responses.code,
                        activity.getString(R.string.failed_to_start_the_live_session)
                    )
                }
            }
        }
    }

    private fun onGestureTouch(
        gd: GestureDetector,
        v: View,
        event: MotionEvent
    ): Boolean {
        // The return value tells whether the gesture detector consumed the event.
        return gd.onTouchEvent(event)
    }

    private fun onInternetConnectionChanged(
        activity: LiveSessionActivity,
        isInternetConnected: Boolean
    ) {
        // The connection state is refreshed on every change, both online and offline, before the
        // branches below run.
        activity.mLiveSessionViewModel.refreshConnectionState(
            activity.mLiveSessionViewModel.getSessionSettings()?.isEnabled == true
        )
        if (isInternetConnected) {
            // Only the first online signal calls initSession. The flag then turns false, so every
            // later reconnect goes through the rejoin path instead.
            if (activity.firstConnectCheck) {
                activity.initSession()
                activity.firstConnectCheck = false
            } else {
                if (!activity.isTutor) {
                    // This coroutine waits 3000 ms before it runs, so the connected message,
                    // startSession and the status update below it run first.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(3000L)
                        // Submit a poll answer that was picked while offline
                        if (activity.isPollActive && !activity.isPollAnswerSubmitted) {
                            activity.createdPollData?.let { data ->
                                activity.selectedOption?.let { option ->
                                    activity.submitPollAnswer(data, option)
                                }
                            }
                        } else {
                            activity.selectedOption = null
                        }
                        if (!activity.isTutorConnected) {
                            activity.showStatusMessage(
                                activity.getString(R.string.network_issue_tutor_end_error)
                            )
                        } else {
                            activity.updateConnectionStatus()
                        }
                    }
                    activity.showConnectionMessage(activity.getString(R.string.connected))
                    activity.startSession()
                    activity.updateConnectionStatus()
                }
                activity.runAfterDelay({
                    if (activity.isTutorSession()) {
                        if (activity.isHmsJoined) {
                            Logger.d(
                                "@@LiveSessionActivity",
                                "observeInternetConnection: rejoining hms session"
                            )
                            // The state is set before rejoinSession is called.
                            activity.hmsSessionState = "1"
                            activity.rejoinSession()
                        }
                    } else if (activity.isStreamPaused) {
                        // simpleExoplayer is lateinit, and reading it before assignment throws.
                        // The check lets a stream resume only when a player exists.
                        if (activity::simpleExoplayer.isInitialized) {
                            activity.simpleExoplayer.playWhenReady = true
                            activity.isPlayerPaused = false
                        }
                        // No rejoin is attempted once the view model reports the session as ended.
                        if (!activity.mLiveSessionViewModel.isSessionEnded()) {
                            activity.rejoinSession()
                        }
                    }
                    activity.updateConnectionStatus()
                }, 0L)
            }
        } else {
            activity.runAfterDelay({
                activity.showStatusMessage(activity.getString(R.string.no_internet_error))
            }, 0L)
            if (activity.isTutor) {
                // A tutor disconnect is also pushed to the view model. A student disconnect is
                // only recorded in this activity.
                activity.tutorDisconnected = true
                activity.mLiveSessionViewModel.setTutorDisconnected(true)
            } else {
                activity.studentDisconnected = true
            }
        }
    }

    private fun onPollStartConfirmed(
        isConfirmed: Boolean,
        activity: LiveSessionActivity
    ) {
        if (isConfirmed) {
            // Results are reset before the new poll starts, so answers from an earlier poll are
            // not mixed in.
            activity.pollResults = ArrayList()
            // When no poll data exists, a confirmation starts nothing: no timer, no started flag
            // and no publish.
            activity.createdPollData?.let {
                // The duration is in seconds, and a missing value means 60. For example, a
                // duration of 45 gives 45000 ms, and null gives 60000 ms.
                activity.startPollTimer((it.duration ?: 60) * 1000L)
                activity.getPollRepository().setPollStarted(true)
                activity.mLiveSessionViewModel.publishPoll(activity.createdPollData, true)
            }
        }
    }

    private fun onCloseClicked(
        activity: LiveSessionActivity,
        view: View
    ) {
        activity.finish()
    }

    private fun onExistingSessionLoaded(
        activity: LiveSessionActivity,
        it: GetExistingSessionResponseModel
    ) {
        // The result is handled before the WebRTC session is created, so the session is created
        // from the updated data.
        activity.handleExistingSessionResult(it.existingData)
        activity.createWebRTCSession()
    }

    private fun observeInternetFlowNotWorkingDialog(
        activity: LiveSessionActivity,
        value: Boolean?
    ) {
        // A null value is ignored. Only true shows the dialog, while false just records the event.
        if (value != null) {
            if (value) {
                activity.handleInternetFlowEvent(7, "observeInternetFlowNotWorkingDialog")
                activity.internetFlowDialog?.show()
            } else {
                activity.handleInternetFlowEvent(8, "observeInternetFlowNotWorkingDialog")
            }
        }
    }

    private fun dismissSnackbar(
        activity: LiveSessionActivity
    ) {
        // Dismiss is called only while the snackbar is showing.
        if (activity.snackbar?.isShown == true) {
            activity.snackbar?.dismiss()
        }
    }

    private fun onExistingSessionUpdated(
        activity: LiveSessionActivity,
        it: GetExistingSessionResponseModel
    ) {
        activity.handleExistingSessionResult(it.existingData)
        activity.createWebRTCSession()
    }

    private fun onExistingSessionResult(
        activity: LiveSessionActivity,
        it: GetExistingSessionResponseModel
    ) {
        // The title update touches a view, so it runs on the UI thread. When this is already the
        // UI thread, it runs before the dialog setup below.
        activity.runOnUiThread {
            refreshSessionTitle(activity)
        }
        activity.initialiseClassCardEndDialog()
    }

    private fun observePollCountVisibility(
        activity: LiveSessionActivity,
        value: Boolean?
    ) {
        // The count shows only when the value is true and the poll view is not visible. False or
        // null hides it.
        if (value.isTrue() && !activity.getPollRepository().isVisible) {
            activity.findViewById<TextView>(R.id.tvPollCount).visible()
        } else {
            activity.findViewById<TextView>(R.id.tvPollCount).gone()
        }
    }

    private fun refreshSessionTitle(
        activity: LiveSessionActivity
    ) {
        activity.sessionTitle = activity.mLiveSessionViewModel.getSessionTitle()
        activity.binding?.joiningLayout?.tvPollSubject?.text =
            activity.mLiveSessionViewModel.getSessionTitle()
        // The return value is not used here.
        activity.mLiveSessionViewModel.getWebRtcResponseList()
        activity.createWebRTCSession()
    }

    private fun observeLiveDataEvents(
        activity: LiveSessionActivity,
        value: Boolean
    ) {
        Logger.d("@@LiveSessionActivity", "observeLiveDataEvents: ")
        activity.observeLiveSessionEvent(value)
    }

    private fun observeHandRaiseEvents(
        activity: LiveSessionActivity,
        value: Boolean
    ) {
        Logger.d(
            "@@LiveSessionActivity",
            "observeLiveDataEvents: isActivityHandRaiseClicked: $value"
        )

        activity.observeHandRaiseEvent(value)
    }

}
