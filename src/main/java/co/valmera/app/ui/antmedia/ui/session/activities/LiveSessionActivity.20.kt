package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import co.valmera.app.data.DataManager
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.ext.makeGone
import co.valmera.app.ui.common.ext.makeVisible
import co.valmera.app.ui.live.events.ParticipantCountEvent
import co.valmera.app.ui.antmedia.ui.session.HandRaiseStatus
import co.valmera.app.ui.live.session.main.adapters.PollAdapter
import co.valmera.app.ui.live.session.main.hms.HMSManager
import co.valmera.app.ui.live.session.main.state.room.RoomStateHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import java.util.ArrayList

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    companion object {
        private const val TAG: String = "@@LiveSessionActivity"
        private const val POLL_SHOW: Int = 1
    }

    @Inject
    lateinit var dataManager: DataManager
    @Inject
    lateinit var compositeDisposable: CompositeDisposable
    private var cameraSwitching = false

    private var isConnected = false
    private var sessionMode: String? = null
    private var isTutor = false
    private var isScreenSharing = false
    private var createdPollData: CreatedPollData? = null
    private var isPollRunning = false

    private var serviceConnection: ServiceConnection? = null

    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var sessionTimer: ConfirmDialog? = null

    private var currentIndex: Int = -1
    private var selectedIndex: Int = -1
    private var displayMode: Int = POLL_SHOW;

    private var pollResults = ArrayList<PollResultData>();

    /**
     * The adapter is created on first access and then reused for the activity's lifetime.
     */
    private val lazyPollAdapter by lazy { PollAdapter() }
    val pollAdapter: PollAdapter get() = lazyPollAdapter

    /**
     * Built lazily with this activity as the context, on first use.
     */
    private val lazyDataSourceFactory: DataSource.Factory by lazy { DefaultDataSourceFactory(this) }
    val dataSourceFactory: DataSource.Factory get() = lazyDataSourceFactory

    override fun onStop() {
        // Media is only touched while not connected. A tutor's audio and video are turned off
        // unless the view model asks to keep them; a student's playback is paused instead.
        if (isConnected.not()) {
            if (isTutor) {
                if (mLiveSessionViewModel.shouldKeepMediaOnStop().not()) {
                    HMSManager.toggleAudio(false)
                    HMSManager.toggleVideo(false)
                }
            }
            else {
                pausePlayback()
            }
        }
        super.onStop()
    }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        Logger.d(TAG, "onTrackUpdate: source: ${track.source}; type: ${type.name}; id: ${track.trackId}; peer: ${peer.name}")

        if (isTutor) {
            val participant: RoomParticipants? =
                if (RoomStateHolder.getRoomState().getParticipants().size > 0) {
                    RoomStateHolder.getRoomState().getParticipants().firstOrNull { peer.customerUserID == it.hmsUniqueID }
                } else {
                    null
                }
            when (type) {
                HMSTrackUpdate.TRACK_ADDED -> {
                    Logger.d(TAG, "onTrackUpdate: Track_Added for Tutor")
                    // Only the local peer's "regular" track is attached to the local renderer;
                    // other sources and remote peers' tracks are not rendered here.
                    if (peer is HMSLocalPeer && track.source == "regular") {
                        postDelayed({
                            localVideoTrack = peer.videoTrack
                            binding?.localVideoRenderer?.let { renderer -> localVideoTrack?.addSink(renderer) }
                        }, 0L)
                    }
                }
                // Only mute and unmute change tutor-side state; the updated participant is passed
                // back to the view model.
                HMSTrackUpdate.TRACK_MUTED -> {
                    participant?.isMuted = true
                    participant?.let { mLiveSessionViewModel.updateParticipant(it) }
                }
                HMSTrackUpdate.TRACK_UNMUTED -> {
                    participant?.isMuted = false
                    participant?.let { mLiveSessionViewModel.updateParticipant(it) }
                }
                else -> {
                }
            }
        }
        else {
            postDelayed({ onStudentTrackUpdate(type, peer, track) }, 0L)
        }
    }

    fun showGenericToast(message: String, duration: Int) {
        // The toast is always shown on the main dispatcher, so this may be called from any thread;
        // the scope is not tied to the activity lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@LiveSessionActivity, message, duration).show()
        }
    }

    fun observeNetworkChange() {
        Logger.d(TAG, "observeNetworkChange: ")
        mLiveSessionViewModel.getNetworkMonitor()?.networkStatus?.observe(this) {
            onNetworkStatusChanged(it)
        }
    }

    fun setPrimaryIconVisible(visible: Boolean) {
        if (visible) {
            binding?.ivPrimaryIcon?.makeVisible()
            onPrimaryIconShown()
        }
        else
            binding?.ivPrimaryIcon?.makeGone()
    }

    fun setParticipantsViews() {
        Logger.d(TAG, "setParticipantsViews: ")
        // The refresh is pushed to the UI thread because callers may run off it.
        runOnUiThread { refreshParticipantsViews() }
    }

    fun setSecondaryIconVisible(visible: Boolean) {
        if (visible)
            binding?.ivSecondaryIcon?.makeVisible()
        else
            binding?.ivSecondaryIcon?.makeGone()
    }

    fun observeParticipantCount() {
        Logger.d(TAG, "observeParticipantCount: ")
        mLiveSessionViewModel.getParticipantCount().observe(this, { number ->
            onParticipantCountChanged(number)
        })
    }

    fun applyMetaDataValues(values: HMSMetaDataValues) {
        values.mic?.let { setStatusText(getMutedStatusMessage(values.cam, true)) }
        // The avatar is shown exactly when cam is false.
        values.cam?.let { hc ->
            setStatusText(getMutedStatusMessage(hc, true))
            updateAvatarVisibility(hc.not())
        }
    }

    fun getLocalStudentMetaData(): HmsStudentMetaData? {
        val meta = HMSManager.getHmsSdk()?.getLocalPeer()?.metadata
        // Returns null when the local peer or its metadata is absent. Malformed JSON is not caught
        // here, so Gson's exception reaches the caller.
        return meta?.let { GsonBuilder().create().fromJson(it, HmsStudentMetaData::class.java) }
    }

    fun loadPollResults(hms: PollResultDataHMS) {
        // Earlier results are discarded, so each call replaces the whole result list.
        if (pollResults.size > 0)
            pollResults.clear()

        hms.options.forEach {
            pollResults.add(PollResultData(it.index, it.percent, it.selection))
        }
        populatePollOptions(pollResults)
    }

    fun updateCameraOptionForTutor(isFrontCamera: Boolean) {
        // No switch is started while cameraSwitching is set. Mirroring follows isFrontCamera only
        // after a successful switch, while refreshCameraControls runs right after the request,
        // before its result arrives.
        if (cameraSwitching.not()) {
            CoroutineScope(Dispatchers.Main).launch {
                HMSManager.getHmsSdk()?.getLocalPeer()?.videoTrack?.switchCamera(object : HMSActionResultListener {
                    override fun onSuccess() {
                        binding?.localVideoRenderer?.setMirror(isFrontCamera)
                    }

                    override fun onError(error: HMSException) {
                    }
                })
                refreshCameraControls()
            }
        }
    }

    fun getSessionManager(): ConfirmDialog? = sessionTimer

    fun buildLeaveRetryDialog(): AlertDialog {

        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which -> onLeaveRetryDialogExit(dialog, which) }
            .setPositiveButton(R.string.retry) { dialog, which -> onLeaveRetryDialogRetry(dialog, which) }
            .setCancelable(false)
            .create()
    }

    fun buildExitRetryDialog(): AlertDialog {

        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which -> onExitRetryDialogExit(dialog, which) }
            .setPositiveButton(R.string.retry) { dialog, which -> onExitRetryDialogRetry(dialog, which) }
            .setCancelable(false)
            .create()
    }

    fun observeMetaDataValues() {
        mLiveSessionViewModel.getMetaDataValues().observe(this, { onMetaDataValuesChanged(it) })
    }

    fun populatePollOptions(list: ArrayList<PollResultData>) {
        if (list.size == 0)
            // With no results yet, one zero-percent, zero-selection placeholder is added per poll
            // option, indexed by list position as a string ("0", "1", "2" for three options).
            createdPollData?.optionList?.forEach { ol -> list.add(PollResultData(list.size.toString(), 0F, 0)) }
        // Options are labelled "A.", "B.", ...
        var optionNumber: Int = 'A'.code
        createdPollData?.optionList?.let { optionList ->
            optionList.forEach { ol ->
                ol.name = "${optionNumber.toChar()}."
                // An option whose index has no entry in the list keeps the percent and selection
                // it already had.
                list.find { it.index == ol.index }?.let { p ->
                    ol.percent = p.percent
                    ol.selection = p.selection
                }
                optionNumber++
            }
            getPollRepository().setPollActive(false)
            mLiveSessionViewModel.showPoll(createdPollData)
        }
        // Set even when there is no created poll and nothing was shown.
        isPollRunning = true
    }

    fun showPollForRejoin() {
        // Posted only in session mode "1", and only if the count has not already been sent.
        if ((sessionMode == "1") && !mLiveSessionViewModel.hasSentParticipantCount()) {
            RoomStateHolder.getRoomState().getEventBus()
                .post(ParticipantCountEvent(0, RoomStateHolder.getRoomState().getParticipants().size))
        }
    }

    fun setPollResultOnReJoin() {
        Logger.d(TAG, "setPollResultOnReJoin: called")

        // Takes the first peer whose role name is "tutor", compared ignoring case; null when no
        // such peer is present.
        val passivePeer = HMSManager.getHmsSdk()?.getPeers()?.filter { peer -> peer.hmsRole.name.equals("tutor", true) }?.getOrNull(0) // Get "HMSPeer" of Tutor
        Logger.d(TAG, "Peer Name: ${passivePeer?.name} || Peer Role: ${passivePeer?.hmsRole?.name} || metaData: ${passivePeer?.metadata}")
        if (passivePeer != null) {
            val meta = passivePeer.metadata
            // Null or empty metadata leaves the poll untouched. Parse failures are logged and
            // dropped, so a malformed payload never ends the rejoin.
            if (meta != null && meta.isNotEmpty()) {
                try {
                    val poll = Gson().fromJson(meta, HMSMetaData::class.java)
                    setPollData(poll.poll, false)
                    poll.pollResults?.let { loadPollResults(it) }
                }
                catch (e: Exception) {
                    Logger.e(TAG, "setPollResultOnReJoin: ERROR: ${e.message}")
                }
            }
        }
    }

    fun updateHandRaiseIcon(status: HandRaiseStatus) {
        when (status) {
            HandRaiseStatus.HR_REQ -> {
                binding?.ivHandRaise?.let { Glide.with(this).load(R.drawable.ic_new_hand_raise_student).into(it) }
            }
            HandRaiseStatus.HR_ACC -> {
                binding?.ivHandRaise?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise_cancel, theme))
            }
            else -> {
                // For any status other than requested or accepted, hand raise is also turned off
                // when the session settings disallow it.
                if (!mLiveSessionViewModel.getSessionSettings().hr) {
                    mLiveSessionViewModel.setHandRaiseEnabled(false)
                    toggleHandRaise()
                }

                binding?.ivHandRaise?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise, theme))
            }
        }
    }

    fun toggleAspectRatio() {
        Logger.d(TAG, "onAspectRatioChangeCalled: ")
        if (mLiveSessionViewModel.isHmsSession().not()) {
            // Alternates between fixed-width and fit; any other current mode becomes fixed-width.
            // HMS sessions use their own toggle instead.
            if (binding?.playerView?.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH) {
                binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            else {
                binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
        }
        else
            toggleHmsAspectRatio()
    }

    fun setScreenSharing(screenSharing: Boolean) {
        isScreenSharing = screenSharing
    }
}
