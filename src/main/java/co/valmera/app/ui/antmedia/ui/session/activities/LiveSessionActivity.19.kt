package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.data.error.types.ErrorEventType
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.live.session.main.rtc.engine.RtcEngineConfig
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSRoomUpdate

class LiveSessionActivity : BaseActivity(), HMSUpdateListener, View.OnClickListener,
    Player.Listener, MediaSourceFactory {

    //region fields
    companion object {
        /**
         * Must match the request code used when the permissions were requested, or the result is
         * ignored.
         */
        const val PERMISSION_CODE = 16

        private const val TAG = "@@LiveSessionActivity"

    }

    var binding: LiveSessionBinding? = null

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    var currentIndex: Int = -1
    var selectedIndex: Int = -1


    var isTutor: Boolean = false
    var sessionMode: String? = null
    var isAudioOnly: Boolean = false
    var classStarted = false

    //Entity's state
    var micMuted: Boolean = false

    var snackbarMessage: String = ""

    // HLS/ANTS
    var isPlayerReady = false
    var isHlsPending = false
    var hlsUrl: String? = null

    // Others
    var isActivityVisible: Boolean = false

    var snackbar: Snackbar? = null

    var videoDisabled: Boolean = false

    var isFirstResume: Boolean = true
    var isResumeHandled: Boolean = false

    var serviceConnection: ServiceConnection? = null

    //endregion

    //region base overrides for connection listeners
    override fun onReconnecting(error: HMSException) {
        Logger.d(TAG, "onReconnecting: ")
        super.onReconnecting(error)
        Logger.e(TAG, "onReconnecting: error: ${error.description}")
        showHmsError(error, ErrorEventType.HMS_ERR_EVENT_RECONN)

    }

    override fun onReconnected() {
        super.onReconnected()
        Logger.d(TAG, "onReconnected: ")
        dismissHMSErrorDialog()
        // Only the no-internet snackbar is dismissed; other messages stay on screen.
        if (snackbar?.isShown == true && snackbarMessage == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
        }

        // Unmutes only the tracks the tutor had not turned off, so choices made before the drop
        // are kept.
        if (isTutor) {
            if (!videoDisabled) {
                RtcEngineConfig.getHmsSdk()?.localPeer?.videoTrack?.setMute(false)
            }
            if (!micMuted) {
                RtcEngineConfig.getHmsSdk()?.localPeer?.audioTrack?.setMute(false)
            }
        }
    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        Logger.d(TAG, "onRoleChangeRequest: ")
    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        Logger.d(
            TAG,
            "onRoomUpdate: roomName: ${hmsRoom.name} type: $type; isExistingSession: $sessionMode"
        )
        // Only acts while no HLS url is stored, so later streaming-state updates do not restart
        // playback.
        if (type == HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED && (hlsUrl.isNullOrEmpty())) {
            val hlsStreamingState =
                RtcEngineConfig.getHmsSdk()?.room?.hlsStreamingState
            // Uses the first variant's url; while it is null, streaming has not started and the
            // update is ignored.
            val url = hlsStreamingState?.variants?.firstOrNull()?.hlsStreamUrl
            Logger.d(TAG, "onRoomUpdate: url: $url")
            if (url != null) {
                lifecycleScope.launch(Dispatchers.Main) {
                    onHlsUrlAvailable()
                }

                // Only students play the HLS stream; tutors publish through the SDK instead.
                if (!isTutor) {
                    if (!mLiveSessionViewModel.isStreamAlreadyStarted()) {
                        try {
                            var streamUrl = url
                            // Reads the selected index once so the RTMP request uses its value at
                            // the time of this update.
                            val ind = selectedIndex
                            lifecycleScope.launch(Dispatchers.Main) {
                                mLiveSessionViewModel.fetchM3U8StreamUrl()
                                    .observe(this@LiveSessionActivity) {
                                        // Fall back to the room's HLS url when the api gives none
                                        streamUrl = it?.data ?: url
                                        // The API can return an empty string rather than null,
                                        // which the fallback above does not catch, so the room url
                                        // is used here too.
                                        if (streamUrl.isNotEmpty()) {
                                            startHlsPlayback(streamUrl)
                                        }else{
                                            startHlsPlayback(url)
                                        }
                                    }
                            }
                            mLiveSessionViewModel.fetchRtmpUrl(ind.toString(), url)
                        } catch (ex: Exception) {
                            onStreamUrlError(url)
                            showError(ex, ErrorEventType.API_ERR, "streamUrl api error")
                        }
                    } else {
                        classStarted = true
                        tutorJoinedClass()
                    }
                    loadAntRoomDetails()
                }
            }
        }
    }

    //endregion

    //region update listener overrides
    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(notification)
        Logger.d(
            "onRemovedFromRoom",
            "${notification.reason} ${notification.peerWhoRemoved} ${notification.roomWasEnded}"
        )
        lifecycleScope.launch(Dispatchers.Main) {
            // Marks the session as ending first, then posts the ended message a second later.
            setSessionEnding(true)
            val endedMessage = getString(R.string.label_ended_live_error, "101")
            delay(1000)
            mLiveSessionViewModel.postSessionEndedMessage(endedMessage)
        }
    }

    //endregion


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_CODE -> {
                // Set only when every requested permission was granted
                var allGranted = false
                for (i in permissions.indices) {
                    // A true result means the user denied the permission but can still be asked,
                    // so the rationale is shown. A denial that cannot be asked again shows the
                    // denied dialog instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        showPermissionRationale()
                        allGranted = false
                        break
                    } else if (!isPermissionGranted(permissions[i])) {
                        showPermissionDeniedDialog()
                        allGranted = false
                        break
                    }
                    allGranted = true
                }
                if (allGranted) {
                    onAllPermissionsGranted()
                    initRoomAfterPermissions()
                }
            }
        }
    }

    //region lifecycle overrides
    override fun onResume() {
        addOnLayoutChangeListener()

        //Start observers
        val internetObserver: Flow<Boolean> = ru.beryukhov.reactivenetwork.ReactiveNetwork().b()
        internetObserver.onEach { isConnected ->
            mLiveSessionViewModel.setObservingInternet(true)
            trackStep(2, "observeInternetConnectivity")
            // A null session state compares unequal to false, so no update is posted until the
            // state exists.
            if (mLiveSessionViewModel.getSessionState()?.internetUpdatePaused == false) {
                if (!mLiveSessionViewModel.isLeavingSession()) {
                    mLiveSessionViewModel.setConnectivityUpdated(true)
                    // postValue is used because this flow runs on Dispatchers.Default, not the
                    // main thread.
                    mLiveSessionViewModel.getSessionState()?.internetAvailable?.postValue(isConnected)
                    trackStep(3, "observeInternetConnectivity")
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.Default))
        val networkObserver = ru.beryukhov.reactivenetwork.ReactiveNetwork().d(applicationContext)
        networkObserver.onEach {
            trackStep(4, "observeNetworkConnectivity")
            if (mLiveSessionViewModel.getSessionState()?.networkUpdatePaused == false) {
                if (!mLiveSessionViewModel.isLeavingSession()) {
                    mLiveSessionViewModel.getSessionState()?.networkAvailable?.postValue(it.a())
                    trackStep(5, "observeNetworkConnectivity")
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.Default))


        // The first resume only starts the observers and returns, leaving session restoration to
        // later resumes such as coming back from the background.
        if (isFirstResume) {
            isFirstResume = false
            super.onResume()
            return
        }
        //handle resume from other sources
        if (mLiveSessionViewModel.isSessionJoined()) {
            if (isTutor) {
                binding?.layoutContent?.root?.visibility = View.VISIBLE
                binding?.layoutContent?.root?.invalidate()
                if (isActivityVisible && classStarted) {
                    resumeLiveClass()
                }
                if (!videoDisabled) {
                    RtcEngineConfig.setLocalVideoEnabled(true)
                }
                if (!micMuted) {
                    RtcEngineConfig.setLocalAudioEnabled(true)
                }
            } else {
                if (!mLiveSessionViewModel.isStreamPlaying()) {
                    // A zero delay defers the reload until after this resume has finished.
                    runDelayed({
                        reloadPlayer()
                    }, 0)
                    // Clears the player flags so the reloaded player starts from a not-ready
                    // state.
                    isHlsPending = false
                    isPlayerReady = false
                }
            }
        }
        updateSessionState()
        isResumeHandled = false
        super.onResume()
    }

    override fun onStart() {
        Logger.d(TAG, "onStart: ")
        super.onStart()
        // Returning from feedback skips session setup and the connecting message.
        if (isFromFeedback()) {
            onReturnFromFeedback()
            return
        }
        if (isTutor) {
            setupTutorSession()
        } else {
            setupStudentSession()
        }
        val connectingMessage = getString(R.string.Initiating_the_live_session)
        showProgressMessage(connectingMessage)
    }
    //endregion
}
