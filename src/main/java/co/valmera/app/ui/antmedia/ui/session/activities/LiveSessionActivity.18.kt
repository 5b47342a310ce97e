package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.live.screens.session.hms.HmsManager
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSPeerUpdate

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    private var isStarted: Boolean = false
    private var isPaused: Boolean = false
    private var isLoaded: Boolean = false
    private var startTime: Long = 0L
    private var isShowing: Boolean = false
    private var infoTextView: TextView? = null
    private var serviceConnection: ServiceConnection? = null
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var confirmDialog: ConfirmDialog? = null
    private var selectedPosition: Int = -1
    private var previousPosition: Int = -1
    private var streamType: String = "HLS"
    private var selectedId: Int? = -1
    /**
     * This decides which side of each branch in onPeerUpdate runs.
     */
    private var isTutor: Boolean = false

    //Overrides


    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        // Handles peer events for both tutor and student. Most branches split on isTutor and on
        // whether the peer's role is a student role.
        Logger.d("@@LiveSessionActivity", "onPeerUpdate: type : ${type.name}; name: ${peer.name}; role: ${peer.hmsRole.name}")

        when (type) {

            HMSPeerUpdate.PEER_JOINED -> {
                val isValidCid = ViewUtils.isValidCustomerId(peer.customerUserID)
                // Peers without a valid customer id are ignored entirely on join. They are not
                // added, and no tutor checks run.
                if (!isValidCid) return

                // 1 for student roles, 0 for any other role
                val userTypeEvent = if (peer.hmsRole.name == "student" || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") 1 else 0

                // This applies only when the local user is a student and the joining peer is not
                // in a student role.
                if (!isTutor && userTypeEvent == 0) {
                    val cid = SessionHolder.getSessionRepository().isTutorJoined(peer.customerUserID)
                    if (cid) {
                        postDisposeOnUi()
                        SessionHolder.getSessionRepository().setTutorJoined(true)
                    } else {
                        SessionHolder.getSessionRepository().setTutorJoined(false)

                        lifecycleScope.launch(Dispatchers.Main){
                            val tutorAvailable = isTutorConnected(this@LiveSessionActivity)
                            if (tutorAvailable) {
                                showConnectedMessage(this@LiveSessionActivity, getString(R.string.connected));
                                triggerStartSession(this@LiveSessionActivity);
                                triggerConnectionUpdate(this@LiveSessionActivity)
                            }
                        }
                    }
                }
                // A tutor tracks only student peers, while a student tracks every peer, the tutor
                // included.
                if ((isTutor && userTypeEvent == 1) || (!isTutor)) {
                    addParticipant(userTypeEvent, peer)
                }
                // Tutor metadata is applied after the participant has been added.
                if (!isTutor && userTypeEvent == 0 && ViewUtils.isTutorMetadata(peer.metadata)) {
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_JOINED: tutor; meta: ${peer.metadata}")
                    checkTutorMetaData(peer.metadata)
                    updateStudentRaiseHandStatus(peer.metadata)
                }
            }

            HMSPeerUpdate.PEER_LEFT -> {
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: ${peer.name}; cid: ${peer.customerUserID}; pid: ${peer.peerID}")
                val isValidCid = ViewUtils.isValidCustomerId(peer.customerUserID)
                if (!isValidCid) return

                // This role list must match the one on PEER_JOINED, or joins and leaves classify
                // the same peer differently.
                val userTypeEvent = if (peer.hmsRole.name == "student" || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") 1 else 0
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: : PEER_LEFT: userTypeEvent: $userTypeEvent")
                if ((isTutor && userTypeEvent == 1) || !isTutor) {
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; ${peer.customerUserID}; ${peer.peerID};")
                    // The lookup is by peer id, and only the first match is taken.
                    val peerToBeRemoved = SessionHolder.getSessionRepository().getParticipants().filter {
                        it.hmsPeer?.peerID == peer.peerID
                    }.firstOrNull()

                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: ${peerToBeRemoved?.name}")
                    // A tutor records the leave only for a participant it already holds. A student
                    // records it even when no participant matched.
                    if ((isTutor && peerToBeRemoved != null) || !isTutor) {
                        // If the departing peer held an accepted hand raise, the accepted flag is
                        // cleared so the stage can take another.
                        if (peerToBeRemoved?.studentMetaData?.handraiseStatus != null &&
                            peerToBeRemoved.studentMetaData?.handraiseStatus == HandraiseStatus.HR_ACC.name) {
                            getParticipantsFragment().setHandraiseAccepted(false)
                        }
                        SessionHolder.getSessionRepository().addEvent(Events(peer.customerUserID.toString(), (peer.peerID), "", 0, false, userTypeEvent, peer.name, ""))
                    }
                }
                // Any non-student role leaving shows the tutor-ended message, not only the exact
                // "tutor" role checked below.
                if (!isTutor && userTypeEvent == 0) { //tutor
                    lifecycleScope.launch(Dispatchers.Main) {
                        showStatusMessage(this@LiveSessionActivity, getString(R.string.network_issue_tutor_end_error))
                    }
                }
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                if (!isTutor) {
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole.name}")
                    if (peer.hmsRole.name == "tutor") {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                        // The hand raise is reset only when the local peer is on the
                        // "studenthandraise" role at the moment the tutor leaves.
                        if (HmsManager.getHmsSdk()?.localPeer?.hmsRole?.name == "studenthandraise") {
                            Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                            mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_REQ_ACC_WITHDRAW)
                            mLiveSessionViewModel.setHandraiseRequested(false)
                            mLiveSessionViewModel.setPreviousHandraiseStatus(HandraiseStatus.HR_NONE)
                        }
                    }
                }
                else {
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                    // On the tutor side, a hand-raised student leaving is only logged here.
                    if (peer.hmsRole.name == "studenthandraise") {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")
                    }
                }
            }

            HMSPeerUpdate.METADATA_CHANGED -> {
                val metaData = peer.metadata
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED; metaData: $metaData")

                // A tutor reads student metadata. A student reads only the "tutor" peer's
                // metadata, with a different model.
                if (isTutor) {
                    val gson = GsonBuilder().create()
                    val metaDataObj = gson.fromJson(metaData, HmsStudentMetaData::class.java)
                    // Gson returns null for null or empty input, so metadata that is absent skips
                    // all participant updates.
                    if (metaDataObj != null) {
                        val sessionRepository = SessionHolder.getSessionRepository()
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED: participantsSize: ${sessionRepository.getParticipants().size}")
                        if (sessionRepository.getParticipants().size > 0) {
                            for (participant in sessionRepository.getParticipants()) {
                                // Peers are matched by customer id here, but by peer id on
                                // PEER_LEFT. The loop does not stop at the first match, so every
                                // participant with this id gets the metadata.
                                if (peer.customerUserID == participant.hmsUniqueID) {
                                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participant.name}; ${metaDataObj.handraiseStatus}")
                                    // The metadata is stored before the status branches, so the
                                    // role change listener and updateParticipant see the new
                                    // status.
                                    participant.studentMetaData = metaDataObj
                                    if (metaDataObj.handraiseStatus == HandraiseStatus.HR_REQ_ACC_WITHDRAW.name) {
                                        val newRole = mLiveSessionViewModel.getHandraiseRole()
                                        // getHandraiseRole() must be non-null here, or the !!
                                        // throws inside the SDK callback.
                                        HmsManager.getHmsSdk()?.changeRole(peer, newRole!!, true, RoleChangeListener(participant, this@LiveSessionActivity))
                                    }
                                    else if (metaDataObj.handraiseStatus == HandraiseStatus.HR_REQ.name) {
                                        if (isTutor) {
                                            val message = String.format(getString(R.string.has_sent_hand_raise), peer.name)
                                            showCustomToastMessage(message, R.drawable.ic_new_hand_raise_message)

                                            // The yellow hand icon is shown only while the
                                            // participants list is not added. Otherwise the list
                                            // itself shows the request.
                                            if (!getParticipantsFragment().isAdded()) {
                                                postDelayed({
                                                    getBinding(this@LiveSessionActivity)?.handRaiseIcon?.let { icon ->
                                                        Glide.with(this@LiveSessionActivity).load(R.drawable.ic_new_hand_raise_yellow).into(icon)
                                                    }
                                                    getBinding(this@LiveSessionActivity)?.handRaiseIcon?.let { icon -> ViewUtils.show(icon) }
                                                },0)
                                            }
                                            // The sound plays only for a new hand raise that is
                                            // allowed to show a badge.
                                            if (mLiveSessionViewModel.hasNewHandraise()) {
                                                if (mLiveSessionViewModel.canShowHandraiseBadge()) {
                                                    val mPlayer = MediaPlayer.create(this@LiveSessionActivity, R.raw.hand_raise_notication_sound)
                                                    mPlayer.start()
                                                }
                                            }
                                        }
                                    }
                                    else if (metaDataObj.handraiseStatus == HandraiseStatus.HR_REQ_WITHDRAW.name) {
                                        postDelayed({
                                            getBinding(this@LiveSessionActivity)?.handRaiseIcon?.let { iconHand -> ViewUtils.hide(iconHand) }
                                        },0)
                                    }
                                    // This runs for every matched participant, whatever the hand
                                    // raise status.
                                    mLiveSessionViewModel.updateParticipant(participant)
                                }
                            }
                        }
                    }
                }
                else {
                    if (peer.hmsRole.name == "tutor") {
                        val gson = GsonBuilder().create()
                        val metaDataObj = gson.fromJson(metaData, HMSMetaData::class.java)
                        // Only the two exact strings change state. Any other value leaves hand
                        // raise as it is, and poll results below are still loaded.
                        if (metaDataObj.isHandraiseEnable == "HANDRAISE_DISABLED") {
                            // The guard makes the toast and visibility change fire once per
                            // transition, not on every tutor metadata update.
                            if (mLiveSessionViewModel.isHandraiseEnabled()) {
                                mLiveSessionViewModel.setHandraiseEnabled(false)
                                mLiveSessionViewModel.setHandraiseButtonVisible(false)

                                showCustomToastMessage(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                            }
                        }
                        else if (metaDataObj.isHandraiseEnable == "HANDRAISE_ENABLED") {
                            // As with disabling, this runs only on the transition from disabled to
                            // enabled.
                            if (!mLiveSessionViewModel.isHandraiseEnabled()) {
                                mLiveSessionViewModel.setHandraiseEnabled(true)
                                mLiveSessionViewModel.setHandraiseButtonVisible(true)
                                // The poll button is restored only if this student has no raised
                                // hand, the badge may show, and the poll container is visible.
                                if (!mLiveSessionViewModel.hasRaisedHand(dataManager.customerUserId.toString())) {
                                    if (mLiveSessionViewModel.canShowHandraiseBadge()) {
                                        if (mLiveSessionViewModel.isHandraiseEnabled()) {
                                            postDelayed({
                                                if (getBinding(this@LiveSessionActivity)?.pollContainer?.visibility == View.VISIBLE) {
                                                    getBinding(this@LiveSessionActivity)?.pollButton?.let { ViewUtils.show(it) }
                                                }
                                            },0)
                                        }
                                    }
                                }
                            }
                        }
                        // Poll results are applied on every tutor metadata change, whatever the
                        // hand raise value.
                        if(metaDataObj.pollResults != null){
                            metaDataObj.pollResults?.let { item -> loadPollResults(item) }
                        }
                    }
                }
            }

            HMSPeerUpdate.ROLE_CHANGED -> {
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole.name}; pid: ${peer.peerID}")

                // This is parsed before branching but used only on the student side, so a tutor
                // ignores ROLE_CHANGED. If the parse yields null, no status branch matches, but
                // the previous status and request flag are still cleared.
                val gson = GsonBuilder().create()
                val metaDataObj = gson.fromJson(peer.metadata, HmsStudentMetaData::class.java)
                if (!isTutor) {
                    when {
                        (peer.hmsRole.name == "student" || peer.hmsRole.name == "studentwebrtc") && peer.isLocal -> {
                            if (metaDataObj?.handraiseStatus == HandraiseStatus.HR_ACC.name ||
                                metaDataObj?.handraiseStatus == HandraiseStatus.HR_REQ.name ||
                                metaDataObj?.handraiseStatus == HandraiseStatus.HR_REQ_WITHDRAW.name) {
                                mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_NONE)
                            }
                            else if (metaDataObj?.handraiseStatus == HandraiseStatus.HR_REQ_ACC_WITHDRAW.name) {
                                mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_NONE)
                            }
                            else if (metaDataObj?.handraiseStatus == HandraiseStatus.HR_REQ_REJ.name) {
                                showCustomToastMessage(getString(R.string.tutor_reject_your_handraise), R.drawable.ic_new_hand_raise_message)
                                mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_NONE)
                            }
                            mLiveSessionViewModel.setPreviousHandraiseStatus(HandraiseStatus.HR_NONE)
                            mLiveSessionViewModel.setHandraiseRequested(false)
                            // A student still on stage switches to the zero-lag view. Otherwise
                            // the pending participant is dropped and playback falls back to HLS.
                            if(!mLiveSessionViewModel.isStudentOnStage()) {
                                mLiveSessionViewModel.setPendingParticipant(null)
                                switchStudentToHls()
                            }
                            else switchStudentViewToZeroLagLive()
                        }
                        // Promotion to "studenthandraise" is taken as the tutor accepting the hand
                        // raise.
                        peer.isLocal && peer.hmsRole.name == "studenthandraise" -> {
                            mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_ACC)
                            showCustomToastMessage(getString(R.string.tutor_accepted_your_handraise), R.drawable.ic_new_hand_raise_message)
                            switchToHandRaiseView()
                        }
                        else -> {
                            // A student only logs role changes of remote peers.
                            Logger.d("@@LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                        }
                    }
                }
            }

            else -> {}
        }
    }

}
