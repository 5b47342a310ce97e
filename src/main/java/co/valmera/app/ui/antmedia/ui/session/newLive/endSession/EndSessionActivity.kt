/*
 * Shows the screen that follows the end of a live session, picking the heading, message and button
 * labels from whether the viewer is the tutor, the student count and whether the tutor ended the
 * session. newIntent packs the arguments into string-keyed extras, and onCreate reads them back.
 * populateIntentExtras copies them into EndSessionViewModel, and setupViews then reads the view
 * model, so the two calls must run in that order. The main button either starts a deep-link screen
 * and finishes, or just finishes, depending on the label setupViews gave it.
 */
package co.valmera.app.ui.antmedia.ui.session.newLive.endSession

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import javax.inject.Inject
import co.valmera.app.data.DataManager
import co.valmera.app.databinding.ActivityEndSessionBinding
import co.valmera.app.ui.common.utils.gone
import co.valmera.app.ui.common.utils.visible
import co.valmera.app.ui.live.session.common.viewmodel.EndSessionViewModel
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.Logger

class EndSessionActivity : BaseActivity() {

    /**
     * All three lateinit fields are set in onCreate, and any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mEndSessionViewModel: EndSessionViewModel
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    lateinit var binding: ActivityEndSessionBinding

    @Inject
    lateinit var mDataManager: DataManager

    companion object {
        /**
         * The extra keys here must match the ones read in populateIntentExtras; tutorLogoUrl
         * travels under PARAM_APP_LOGO_URL.
         */
        fun newIntent(
            context: Context,
            sessionName: String,
            isTutor: Boolean,
            sessionType: Int,
            isTutorEnd: Boolean,
            studentCount: String?,
            liveSessionId: Int,
            whoCalledMe: String?,
            isAgora: Int?,
            paramList: String?,
            screenType: String?,
            entityType: String?,
            tutorLogoUrl: String?
        ): Intent {
            return Intent(context, EndSessionActivity::class.java).putExtra(
                "PARAM_TITLE",
                sessionName
            )
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("PARAM_TYPE", sessionType)
                .putExtra("PARAM_IS_TUTOR_END", isTutorEnd)
                .putExtra("PARAM_IS_STUDENT_COUNT", studentCount)
                .putExtra("LIVE_SESSION_ID", liveSessionId)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_LIST", paramList)
                .putExtra("PARAM_SCREEN_TYPE", screenType)
                .putExtra("PARAM_ENTITY_TYPE", entityType)
                .putExtra("PARAM_APP_LOGO_URL", tutorLogoUrl)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Destroying first lets install replace any emoji provider that is already installed with
        // the Google provider.
        EmojiManager.destroy()
        EmojiManager.install(GoogleEmojiProvider())
        // requestWindowFeature must run before any content is set, which is why these window calls
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_SECURE stops screenshots and screen recording of this window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        binding = ActivityEndSessionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both view models come from the factory supplied by BaseActivity; the live-session one is
        // used here only for its data manager in navigateToRejoin.
        mLiveSessionViewModel =
            ViewModelProvider(this, viewModelFactory).get(LiveSessionViewModel::class.java)
        mEndSessionViewModel =
            ViewModelProvider(this, viewModelFactory).get(EndSessionViewModel::class.java)
        populateIntentExtras()
        setupViews()
    }

    fun populateIntentExtras() {
        mEndSessionViewModel.setSessionName(intent.extras?.getString("PARAM_TITLE") ?: "")
        // getInt already returns 0 for a missing key, so the fallback only matters when the intent
        // has no extras bundle.
        mEndSessionViewModel.setSessionType(intent.extras?.getInt("PARAM_TYPE") ?: 0)
        mEndSessionViewModel.setStudentCount(
            intent.extras?.getString("PARAM_IS_STUDENT_COUNT") ?: ""
        )
        mEndSessionViewModel.setIsTutor(intent.getBooleanExtra("PARAM_IS_TUTOR", false))
        mEndSessionViewModel.setIsTutorEnd(
            intent.getBooleanExtra(
                "PARAM_IS_TUTOR_END",
                false
            )
        )
        mEndSessionViewModel.setLiveSessionId(intent.extras?.getInt("LIVE_SESSION_ID") ?: 0)
        mEndSessionViewModel.setWhoCalledMe(
            intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        )
        // A missing PARAM_IS_AGORA extra is read as -1.
        mEndSessionViewModel.setIsAgora(intent.getIntExtra("PARAM_IS_AGORA", -1))
        mEndSessionViewModel.setScreenType(intent.getStringExtra("PARAM_SCREEN_TYPE") ?: "")
        mEndSessionViewModel.setEntityType(intent.getStringExtra("PARAM_ENTITY_TYPE") ?: "")
        mEndSessionViewModel.setAppLogoUrl(intent.getStringExtra("PARAM_APP_LOGO_URL") ?: "")
    }

    fun navigateToRejoin() {
     // Mode 1 rejoins through the passed param list, otherwise through the entity parameters
     if (mLiveSessionViewModel.getDataManager().getRejoinDeeplinkMode() == 1) {
          // The deep-link intent can be null, which is why the following putExtra uses a safe
          // call.
          val  intentDetail = DeepLinkHandler.getDeeplinkIntent(this,
               DeeplinkModel().apply {
                   paramList = intent.getStringExtra("PARAM_LIST") ?: ""
                   screen = mEndSessionViewModel.getScreenType()
               })
          // Both branches attach the session name as PARAM_BATCH_NAME for the target screen.
          intentDetail?.putExtra(
                    "PARAM_BATCH_NAME",
                    mEndSessionViewModel.getSessionName())
          startActivity(intentDetail)
      } else {
       val  intentDetail = DeepLinkHandler.getDeeplinkIntent(this,
            DeeplinkModel().apply {
                screen = mEndSessionViewModel.getScreenType()
                paramOne = mEndSessionViewModel.getEntityType().toString()
                paramSix = mEndSessionViewModel.getEntityId().toString()
            })
          intentDetail?.putExtra(
              "PARAM_BATCH_NAME",
              mEndSessionViewModel.getSessionName()
          )
          startActivity(intentDetail)
        }
        // The screen finishes after either branch starts its target, so it is not left on the back
        // stack.
        finish()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onExitClicked(view: View) {
        // The action depends on the label that setupViews placed on the button: only the rejoin
        // label leads to navigateToRejoin, and any other label just closes the screen.
        if (binding.tvRejoin.text == getString(R.string.rejoin_live_session)) {
            navigateToRejoin()
        } else {
            finish()
        }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    fun setupViews() {
        binding.tvTitle.text = mEndSessionViewModel.getSessionName()
        Glide.with(this)
                .load(mEndSessionViewModel.getAppLogoUrl())
                .circleCrop()
                .into(binding.ivLogo)
        Logger.d("@@LiveSessionActivity", "mEndSessionViewModel.studentCount: ${mEndSessionViewModel.getStudentCount()}")
        Logger.d("@@LiveSessionActivity", "mEndSessionViewModel.studentCount.toInt(): ${mEndSessionViewModel.getStudentCount().toIntOrNull()}")
        // The branches run in this order: a tutor with a count of zero or less, then a tutor with
        // at least one student, then everyone who is not the tutor.
        if (mEndSessionViewModel.isTutor() && (mEndSessionViewModel.getStudentCount().toInt() <= 0)) {
            binding.tvMessage.text = getString(R.string.video_recording_will_not_be_available)
            binding.tvHeading.text = getString(R.string.you_ended_the_session)
        } else if (mEndSessionViewModel.isTutor() && (mEndSessionViewModel.getStudentCount().toInt() >= 1)) {
            // When whoCalledMe contains BATCH, tvMessage keeps whatever text and visibility the
            // layout gives it.
            if(!mEndSessionViewModel.getWhoCalledMe().contains("BATCH")){
                binding.tvMessage.text = getString(R.string.more_then_one_studnet)
                binding.tvMessage.visible()
            }
            binding.tvHeading.text = getString(R.string.you_ended_the_session)
        } else {
            // For a student, a session the tutor ended hides tvExit and labels the main button
            // exit, so pressing it only finishes; a student who left sees the rejoin label, which
            // leads to navigateToRejoin.
            if (mEndSessionViewModel.isTutorEnd()) {
                binding.tvMessage.text = getString(R.string.recordings_will_be_available_soon)
                binding.tvHeading.text = getString(R.string.educator_has_ended_the_session)
                binding.tvExit.gone()
                binding.tvRejoin.text = getString(R.string.exit)
            } else {
                binding.tvMessage.gone()
                binding.tvHeading.text = getString(R.string.you_left_the_session)
                binding.tvExit.visible()
                binding.tvRejoin.text = getString(R.string.rejoin_live_session)
            }
        }
        // This overrides any label chosen above for a tutor. For example, with the tutor flag true
        // and a count of 3, the button reads go_to_overview, so onExitClicked takes its finish
        // branch.
        if (mEndSessionViewModel.isTutor()) {
            binding.tvRejoin.text = getString(R.string.go_to_overview)
        }
        // tvRejoin goes to onExitClicked, which decides by label; tvExit and ivBack both only
        // close the screen.
        binding.tvRejoin.setOnClickListener(::onExitClicked)
        binding.tvExit.setOnClickListener(::onCloseClicked)
        binding.ivBack.setOnClickListener(::onBackClicked)
    }

}
