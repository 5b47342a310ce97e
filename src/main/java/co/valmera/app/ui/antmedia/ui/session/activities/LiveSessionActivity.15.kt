package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.batch.v1.model.StopBatchLive
import co.valmera.app.ui.common.ext.makeGone
import co.valmera.app.ui.common.utils.makeInvisible
import co.valmera.app.ui.common.ext.makeVisible
import co.valmera.app.ui.live.screens.session.hms.HmsManager
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import javax.inject.Inject

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var binding: LiveSessionBinding? = null
    private var remainingTime: Int = 0

    private var isTutor = false
    private var isBackAllowed = false

    private var currentIndex = -1

    private var selectedIndex = -1
    private var displayMode = 1
    private var sessionStartTime: Long = 0
    private var agoraMode: Int? = -1
    private var paramList: ParamList = ParamList()
    private var isAudioOnly: Boolean = false
    private var titleView: TextView? = null
    private var createdPollData: CreatedPollData? = null
    private var selectedOptionData: OptionData? = null
    private var countDownTimer: CountDownTimer? = null
    private var isPollPending: Boolean = false
    private var isPollRunning: Boolean = false
    private var serviceConnection: ServiceConnection? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    companion object {
        private const val TRAINER_FINISHED_SESSION = "Tutor ended session! Thanks for coming!"
        private const val TAG = "@@LiveSessionActivity"
    }

    fun endHmsRoom() {
        HmsManager.getHmsSdk()?.endRoom(TRAINER_FINISHED_SESSION, true, object : HMSActionResultListener {
            // The session is exited even when ending the room fails, so the user is never left in
            // it.
            override fun onError(error: HMSException) {
                Logger.e(TAG, "endRoom: Error: $error")
                exitLiveSession()
            }

            // The sink is removed before the fallback view is released, and only when local video
            // was shown.
            override fun onSuccess() {
                if (mLiveSessionViewModel.isLocalVideoShown()) {
                    binding?.wvFallBack?.let { hmsVideoTrack?.removeSink(it) }
                    binding?.wvFallBack?.release()
                }
                onRoomEnded()
            }
        })
    }

    fun initWebRtc() {
        Logger.d(TAG, "initWebRtc: ")
        // setWebRtcRequested(true) follows the join, so repeated calls start WebRTC at most once
        // until the flag is reset.
        if (!mLiveSessionViewModel.isStudentInWebRtc() && !mLiveSessionViewModel.isWebRtcRequested()) {
            Logger.d(TAG, "initWebRtc: isStudentInWebRtc: false")
            joinWebRtc()
            mLiveSessionViewModel.setWebRtcRequested(true)
            mLiveSessionViewModel.isWebRtc(true)
        }
    }

    private fun switchStudentToHls() {
        Logger.d(TAG, "switchStudentToHls: zeroLag?: ${mLiveSessionViewModel.isZeroLagSession()}")
        // Zero-lag sessions never fall back to HLS here; the WebRTC flag and view are left
        // untouched.
        if (mLiveSessionViewModel.isZeroLagSession()) return
        mLiveSessionViewModel.isWebRtc(false)
        startHlsViewRole()
        hideMicStatus()
        // A zero delay still posts these updates after startHlsViewRole has run.
        runDelayed({
            updateMicState(true)
            binding?.throwableLayout?.ivIcon?.makeVisible()
            binding?.throwableLayout?.tvTitle?.makeInvisible()
            binding?.tvStatus?.makeVisible()
            binding?.tvStatus?.text =
                getString(R.string.rejoining_the_live_session)
        }, 0)
    }

    private fun endLiveSession() {
        Logger.d(TAG, "endLiveSession: ")
        stopCountDownTimer()
        val role = getDataManager().getAntMediaRole()
        // Role 1 stops the batch live with the room name and selected index. Other roles end the
        // meeting instead, and selectedIndex stays -1 if nothing was selected.
        if (role == 1) {
            val index = selectedIndex
            val roomId = paramList.entityName
            mLiveSessionViewModel.endLiveSession(StopBatchLive(roomId, index))
        } else {
            // The observer is attached before endMeeting, so the response cannot arrive before
            // anyone listens.
            mLiveSessionViewModel.getEndLiveClassResponse()
                .observe(this, {
                    onEndLiveClassResponse(it)
                })

            mLiveSessionViewModel.endMeeting(selectedIndex, null, agoraMode)
        }
    }

    private fun createOkDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setPositiveButton("OK") { d, p -> onDialogConfirm(d, p) }
            .setCancelable(false)
            .create()
    }

    private fun switchStudentViewToZeroLagLive() {
        Logger.d(TAG, "switchStudentViewToZeroLagLive: ")
        // Only students switch views; tutors return unchanged.
        if (isTutor) return
        lifecycleScope.launch(Dispatchers.Main) {
            triggerResetPollState()
            binding?.throwableLayout?.ivIcon?.makeVisible()
            binding?.throwableLayout?.tvTitle?.makeInvisible()
            binding?.tvStatus?.makeVisible()
        }
    }

    private fun switchToHandRaiseView() {
        Logger.d(TAG, "switchViewToWebRtc: isWebRtc requested:")
        lifecycleScope.launch {
            updateMicState(true)
            // In a zero-lag session the web socket is closed before the session state is
            // refreshed.
            if (mLiveSessionViewModel.isZeroLagSession()) {
                disconnectWebSocket()
            }
            refreshSessionState()
            binding?.wvFallBack?.makeVisible()
            updateMicState(false)
            binding?.throwableLayout?.ivIcon?.makeVisible()
            binding?.throwableLayout?.tvTitle?.makeInvisible()
        }
    }

    fun runHmsActionDelayed(delayMillis: Long) {
        runDelayed({
            HmsManager.execute(object : HMSActionResultListener {
                // Both outcomes are ignored; only the delayed execution matters.
                override fun onError(error: HMSException) = Unit

                override fun onSuccess() = Unit
            })
        }, delayMillis)
    }

    /**
     * A pending poll keeps its created data through one clear. The pending flag is then reset, so
     * the next call drops the data as well.
     */
    fun clearPollData() {
        countDownTimer?.cancel()
        if (!isPollPending) {
            createdPollData = null
            mLiveSessionViewModel.setPollData(null)
        }
        selectedOptionData = null
        mLiveSessionViewModel.setPollVisible(false)
        isPollRunning = false
        // Consumes the pending flag, so only the first clear after it was set preserves
        // createdPollData.
        if (isPollPending) {
            isPollPending = false
        }
    }

    fun createNetworkErrorDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { d, p -> onNetworkRetryClick(d, p) }
            .setNegativeButton(R.string.cancel) { d, p -> onNetworkCancelClick(d, p) }
            .setCancelable(false)
            .create()
    }

    private fun observeMuteNotification() {
        Logger.d(TAG, "observeMuteNotification: ")
        mLiveSessionViewModel.getStudentMuteChanges().observe(this, { needToMute ->
            updateMicState(needToMute)
        })
    }

    private fun finishWithRequiredPermission() {
        val message = getString(R.string.required_permission)
        showGenericToast(message, Toast.LENGTH_LONG)
        finish()
    }

    fun showCustomToastMessage(message: String, iconRes: Int?) {
        // The banner appears about 800 ms after the call and hides 3000 ms later, so it shows from
        // about 0.8 s to 3.8 s.
        CoroutineScope(Dispatchers.Main).launch {
            delay(800)
            binding?.tvPaymentMessage?.text = message
            binding?.llTutorRequest?.makeVisible()
            if (iconRes != null){
                binding?.imgMessage?.setImageDrawable(ResourcesCompat.getDrawable(resources, iconRes, theme))
            }else{
                binding?.imgMessage?.makeGone()
            }
            // The white tint is applied even when the icon was hidden.
            binding?.imgMessage?.setColorFilter(
                ContextCompat.getColor(this@LiveSessionActivity, R.color.white),
                PorterDuff.Mode.SRC_IN
            )
            delay(3000)
            binding?.llTutorRequest?.makeGone()
        }
    }

    private fun finishWithSettingsPermission() {
        val message = getString(R.string.enable_permissions_from_settings)
        showGenericToast(message, Toast.LENGTH_SHORT)
        finish()
    }

    override fun onBackPressed() {
        Logger.d(TAG, "onBackPressed: ")
        // An open side sheet takes the back press first. An expanded sheet only collapses, and a
        // collapsed one closes and restores the main view.
        if (binding?.sideSheetContainer?.visibility == View.VISIBLE) {
            if (isSideSheetExpanded()) {
                mLiveSessionViewModel.setSideSheetExpanded(false)
            } else {
                closeSideSheet()
                restoreMainView()
            }
        } else if (!isTutor && isBackAllowed) {
            super.onBackPressed()
        } else {
            showExitConfirmation()
        }
    }
}
