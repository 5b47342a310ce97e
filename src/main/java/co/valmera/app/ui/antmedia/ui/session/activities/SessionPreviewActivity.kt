/*
 * Runs a pre-join screen for a live session that shows a CameraX preview and a live microphone
 * level, and lets the user turn the camera and mic on or off and pick the front or back lens
 * before entering the session. onCreate reads the launch extras into the view model and injects
 * dependencies. It then either starts the preview right away or asks for camera and audio
 * permission, and a granted request starts it through onPermissionEvent. Camera, mic and lens
 * state live in the view model and are read back by every click handler and by onStartClick.
 * onStartClick passes that state to LiveSessionActivity and closes this screen.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.DataManager
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.databinding.ActivitySessionPreviewBinding
import co.valmera.app.ui.antmedia.ui.session.viewmodel.SessionPreviewViewModel
import co.valmera.app.ui.common.views.hideView
import co.valmera.app.ui.common.extensions.isNotNullOrEmpty
import co.valmera.app.ui.common.views.showView
import co.valmera.app.utils.Logger
import co.valmera.app.utils.PermissionEvent
import co.valmera.app.utils.audio.amplitude.AmplitudeRecorder
import co.valmera.app.utils.audio.capture.AmplitudeListener
import co.valmera.app.utils.audio.capture.AudioCaptureController
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.views.StepProgressBar
import co.valmera.app.ui.base.BaseActivity
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.common.util.concurrent.ListenableFuture
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import javax.inject.Inject
import kotlin.math.sqrt

class SessionPreviewActivity : BaseActivity() {

    private lateinit var binding: ActivitySessionPreviewBinding

    //<editor-fold defaultstate="collapsed" desc="ViewModel">

    private val viewModel: SessionPreviewViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SessionPreviewViewModel::class.java)
    }
    //</editor-fold>

    @Inject
    lateinit var dataManager: DataManager

    /**
     * Stays null until initCamera runs, which happens only once permissions are granted. Every use
     * goes through a safe call, so taps before that skip the camera binding.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null

    /**
     * Created lazily, so the listener object first exists when initAudioComponents hands it to the
     * AudioCaptureController.
     */
    private val amplitudeListener by lazy {
        AmplitudeListener { buff -> onAmplitude(buff) }
    }

    /**
     * Set in initAudioComponents. Until then onAmplitude's post is skipped, because the handler is
     * still null.
     */
    private var mainHandler: Handler? = null


    /**
     * The buffer is folded into the recorder before its amplitude is read. The UI update is posted
     * to the main looper, so the view is touched on the UI thread whichever thread delivers the
     * buffer.
     */
    private fun onAmplitude(buff: ByteArray) {
        viewModel.amplitudeRecorder?.processBuffer(buff)
        val amplitude = viewModel.amplitudeRecorder?.amplitude
        Log.i("SessionPreviewActivity", "Amplitude: ==>>>>> $amplitude")
        mainHandler?.post {
            updateVoiceStrength(amplitude)
        }
    }

    private fun updateVoiceStrength(amplitude: Int?) {
        if (viewModel.isMicEnabled() && amplitude != null) {
            // Uses the square root of the amplitude divided by ten. For example, amplitude 2500
            // gives sqrt 50, which becomes 5 dots, while 99 gives about 9.95, which truncates to 9
            // and then 0.
            val progressDot = (sqrt(amplitude.toDouble())).toInt() / 10
            val spbVoiceStrength: StepProgressBar = findViewById(R.id.spbVoiceStrength)
            spbVoiceStrength.setCurrentProgressDot(progressDot)
        }
    }


    /**
     * Runs from the future's listener, so the future is already complete and get() returns without
     * blocking. The preview is bound at this point whatever the camera toggle state is.
     */
    private fun onCameraProviderReady() {
        cameraProviderFuture?.let {
            bindCameraPreview(it.get())
        }
    }

    private fun bindCameraPreview(cameraProvider: ProcessCameraProvider) {
        // Unbinding first lets this method be called again after a lens change without binding a
        // second preview to the same lifecycle.
        cameraProvider.unbindAll()

        val preview = Preview.Builder()
            .build()

        val cameraSelector =
            CameraSelector.Builder().requireLensFacing(viewModel.getCameraType()).build()

        preview.setSurfaceProvider(binding.previewView.surfaceProvider)

        // Binding to this activity's lifecycle lets CameraX start and stop the camera as the
        // activity starts and stops.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    private fun onCameraClick(view: View) {
        // The new state is written to the view model first, and every branch below reads it back
        // from there.
        val isCameraEnabled = !viewModel.isCameraEnabled()
        viewModel.setCameraEnabled(isCameraEnabled)
        if (viewModel.isCameraEnabled()) {
            // isDone guards get() so a tap never blocks the UI thread while the provider is still
            // loading; in that case onCameraProviderReady binds it later.
            cameraProviderFuture?.takeIf { it.isDone }?.let {
                bindCameraPreview(it.get())
            }
            binding.ivCamera.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_video_enabled))
            binding.ivCamera.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled)
            viewModel.setCameraActive(true)
            hideView(binding.includeTutorVideoDisabledLayout.root)
        } else {
            // Releasing all use cases stops the preview, and the avatar layout is shown over it
            // instead.
            cameraProviderFuture?.takeIf { it.isDone }?.get()?.unbindAll()
            viewModel.setCameraActive(false)
            binding.ivCamera.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_video_disabled))
            binding.ivCamera.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled)
            updateStatusText()
            showAvatar()
        }

        // The event records the state after the toggle, so true means the camera was just turned
        // on.
        val properties = HashMap<String, Any>()
        properties["status"] = viewModel.isCameraEnabled()
        AnalyticsTracker.trackEvent(
            "live_class_preview_camera",
            properties,
            this
        )
    }


    private fun onMicClick(view: View) {
        val isMicEnabled = !viewModel.isMicEnabled()
        viewModel.setMicEnabled(isMicEnabled)
        if (viewModel.isMicEnabled()) {
            binding.ivMic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_mic_enabled))
            binding.ivMic.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled)
            viewModel.setMicActive(true)
            updateStatusText()
        } else {
            viewModel.setMicEnabled(false)
            binding.ivMic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_class_mic_disabled))
            binding.ivMic.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled)
            viewModel.setMicActive(false)
            updateStatusText()

            val spbVoiceStrength: StepProgressBar = findViewById(R.id.spbVoiceStrength)
            // A value of -1 is passed so the voice-strength bar is cleared. updateVoiceStrength
            // stops redrawing it while the mic is off.
            spbVoiceStrength.setCurrentProgressDot(-1)
        }

        val properties = HashMap<String, Any>()

        properties["status"] = viewModel.isMicEnabled()

        AnalyticsTracker.trackEvent(
            "live_class_preview_mic",
            properties,
            this
        )
    }


    private fun onBackClick(view: View) {
        finish()
    }

    private fun onStartClick(view: View) {

        // The camera and mic state chosen here are forwarded. PARAM_LIST and PARAM_TITLE are
        // copied from the launching intent and are null if it lacked them.
        startActivity(
            LiveSessionActivity.createIntent(
                this,
                dataManager.getUserRole() == 3,
                viewModel.getLiveSessionId().toString(),
                false,
                viewModel.getExistingSession(),
                viewModel.getWhoCalledMe(),
                viewModel.isTrialClass(),
                viewModel.getAgora(),
                intent.getStringExtra("PARAM_LIST"),
                "",
                viewModel.isAudioOnly(),
                viewModel.isMicEnabled(),
                viewModel.getCameraType()
            ).putExtra("PARAM_TITLE", intent.getStringExtra("PARAM_TITLE"))
        )
        // Finishing removes the preview from the back stack, so leaving the live session does not
        // return here.
        finish()
    }

    private fun initCamera() {
        // getInstance is asynchronous. The listener runs on the main executor, so binding happens
        // on the UI thread.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture?.addListener({
            onCameraProviderReady()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun initAudioComponents() {
        viewModel.audioCaptureController = AudioCaptureController(amplitudeListener)
        // Both objects are kept in the view model, where onAmplitude, onPause and onResume reach
        // them.
        viewModel.amplitudeRecorder = AmplitudeRecorder()
        mainHandler = Handler(Looper.getMainLooper())
    }

    private fun startPreview() {
        initCamera()
        initAudioComponents()
    }

    private fun setFullScreen() {
        supportActionBar?.hide()
        // These flags hide the status and navigation bars in immersive mode, and the layout flags
        // keep the content laid out as if the bars were absent.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun getIntentData() {

        Logger.d("SessionPreviewActivity", "getIntentData: ")

        // These values are stored in the view model so onStartClick can forward them later.
        viewModel.setExistingSession(intent.getStringExtra("PARAM_IS_EXISTING_SESSION"))

        title = intent.getStringExtra("PARAM_TITLE")

        viewModel.setWhoCalledMe(intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: "")

        viewModel.setTrialClass(intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false))
        viewModel.setAgora(intent.getIntExtra("PARAM_IS_AGORA", -1))
        // The id is skipped when it is null, empty or the literal text "null". A value such as
        // "42" is stored as 42, while non-numeric text makes toInt throw.
        if (intent.getStringExtra("LIVE_SESSION_ID").isNotNullOrEmpty() && intent.getStringExtra(
                "LIVE_SESSION_ID"
            ) != "null"
        ) {
            viewModel.setLiveSessionId(intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1)
        }
    }

    private fun setupViews() {
        binding.tvTitle.text = title

        binding.ivCamera.setOnClickListener(::onCameraClick)
        binding.ivMic.setOnClickListener(::onMicClick)
        binding.ivBack.setOnClickListener(::onBackClick)

        val adapterCameraType = ArrayAdapter.createFromResource(
            this,
            R.array.live_class_camera_devices,
            android.R.layout.simple_spinner_item
        )
        adapterCameraType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerCamera.adapter = adapterCameraType
        // Position 0 selects the back lens and 1 the front. Any other position falls back to the
        // back lens, matching the order of the camera-devices array.
        binding.spinnerCamera.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                viewModel.setCameraType(
                    when (position) {
                        0 -> {
                            CameraSelector.LENS_FACING_BACK
                        }
                        1 -> {
                            CameraSelector.LENS_FACING_FRONT
                        }
                        else -> {
                            CameraSelector.LENS_FACING_BACK
                        }
                    }
                )
                // The lens changes live only when the camera is on and the provider is ready.
                // Otherwise the stored type takes effect at the next bind.
                if (viewModel.isCameraEnabled()) {
                    cameraProviderFuture?.takeIf { it.isDone }?.let {
                        bindCameraPreview(it.get())
                    }
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // Selecting index 1 makes the front lens the initial choice. The listener fires for this
        // selection once the spinner is laid out.
        binding.spinnerCamera.setSelection(1)

        val adapterMicType = ArrayAdapter.createFromResource(
            this,
            R.array.live_class_mic_devices,
            android.R.layout.simple_spinner_item
        )
        adapterMicType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The mic spinner only shows its list. No selection listener is attached, so its choice
        // does not affect capture.
        binding.spinnerMic.adapter = adapterMicType

        binding.btnStart.setOnClickListener(::onStartClick)
    }

    /**
     * The avatar layout covers the preview area while the camera is off. The profile picture URL
     * comes from dataManager, which is injected by the time any click can reach here.
     */
    private fun showAvatar() {
        showView(binding.includeTutorVideoDisabledLayout.root)

        val profileImageView: CircularImageView = binding.includeTutorVideoDisabledLayout.ivProfilePic
        (Glide.with(this).load(dataManager.getProfilePicUrl()).circleCrop() as RequestBuilder<*>)
            .into(profileImageView)
    }

    private fun updateStatusText() {
        // One message is shown when both camera and mic are off. The other message is shown in
        // every remaining case, including when only the camera is off.
        val nameText = if (!viewModel.isMicEnabled() && !viewModel.isCameraEnabled()) {
            getString(R.string.you_have_turned_off_their_mic_and_video)
        } else {
            getString(R.string.you_has_turned_off_their_video)
        }
        binding.includeTutorVideoDisabledLayout.tvStatus.text = nameText
    }

    //<editor-fold desc="Companion">

    companion object {

        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isRejoining: Boolean,
            isExistingSession:String?,
            whoCalledMe:String,
            isTrialClass:Boolean?,
            isAgora:Int?,
            title:String?
        ): Intent {
            return Intent(context, SessionPreviewActivity::class.java)
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isRejoining)
                .putExtra("PARAM_IS_EXISTING_SESSION", isExistingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS",isTrialClass)
                .putExtra("PARAM_IS_AGORA",isAgora)
                .putExtra("PARAM_TITLE",title)
        }
    }

    //</editor-fold>

    //<editor-fold desc="Overridden Methods">

    override fun onPermissionEvent(permissionEvent: PermissionEvent) {
        super.onPermissionEvent(permissionEvent)
        // Only a granted Request starts the preview. A denied request, or any other event type,
        // shows a message and closes the screen, because the preview cannot run without both
        // permissions.
        if (permissionEvent is PermissionEvent.Request) {
            if (permissionEvent.isGranted) {
                startPreview()
            }else {
                showMessage(getString(R.string.camera_storage_permission_required))
                finish()
            }
        } else {
            showMessage(getString(R.string.camera_audio_permission_required))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE) //will hide the title
        // FLAG_SECURE keeps the window out of screenshots and screen recordings. The
        // keep-screen-on flag stops the display from sleeping during the preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        savedInstanceState?.putBoolean("IS_PERMISSION_DIALOG_CANCELABLE", false)
        super.onCreate(savedInstanceState)
        binding = ActivitySessionPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setFullScreen()

        // The intent data is read before injection. It touches only the view model and the intent,
        // not dataManager.
        getIntentData()

        activityComponent.inject(this)
        // Both permissions are needed to start at once. Otherwise startPreview waits for a granted
        // result in onPermissionEvent.
        if (hasPermission(permission.CAMERA) && hasPermission(permission.RECORD_AUDIO)) {
            startPreview()
        } else {
            dispatchPermissionEvent(
                PermissionEvent.Request(
                    1026,
                    viewModel.permissionsFor(permission.RECORD_AUDIO, permission.CAMERA)
                )
            )
        }
        // Views are set up whether or not permission is granted yet. Until it is, the camera and
        // audio fields stay null and their safe calls do nothing.
        setupViews()
    }


    override fun onPause() {
        super.onPause()

        // The controller is null until the preview starts, so pausing before permission is granted
        // does nothing.
        viewModel.audioCaptureController?.pause()
    }

    override fun onResume() {
        super.onResume()

        viewModel.audioCaptureController?.resume()
    }

    //</editor-fold>
}

