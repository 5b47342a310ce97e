/*
 * Loads a KYC survey whose id comes from the launching intent, lets the user pick options, and
 * sends the picks through KycViewModel. The screen stays hidden until the fetch succeeds. The
 * success path first copies preselected options into selectedOptions and selectedIndexes, then
 * builds the adapter around those same maps. The adapter and this activity therefore share the
 * state that onOptionSelected updates and that submission sends. When the screen is blocked, back
 * navigation submits the survey instead of closing.
 */
package co.valmera.app.ui.student.onboardingKyc

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.databinding.ActivityStudentKycBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.utils.AppConstants

class StudentKycActivity : BaseActivity(), OptionSelectionListener {

    companion object

    private lateinit var binding: ActivityStudentKycBinding
    private lateinit var viewModel: KycViewModel

    private var adapter: SurveyQuestionsAdapter? = null

    private var surveyData: SurveyResponseData? = null

    /**
     * Maps each question id to the ids of its chosen options. The same map object goes to the
     * adapter and to submitSurvey.
     */
    private val selectedOptions: HashMap<String, HashSet<String>> = HashMap()

    /**
     * Filled only for single-select questions: the position of the selected option within that
     * question's options list.
     */
    private val selectedIndexes: HashMap<String, Int> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because it creates the lateinit binding that the next
        // line reads.
        setupViewModel()
        setContentView(binding.root)
        // Stays hidden until bindSurveyData shows it, so a failed fetch never shows an empty form.
        binding.root.visibility = View.GONE
        observeViewModel()
        viewModel.fetchSurvey(intent.getStringExtra("PARAM_SURVEY_ID"))
    }

    private fun setupViewModel() {
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(KycViewModel::class.java)
        binding = ActivityStudentKycBinding.inflate(layoutInflater)
    }

    private fun observeViewModel() {
        viewModel.getSurveyLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    surveyData = it.data as SurveyResponseData?
                    collectSelections()
                    // Runs after collectSelections so the adapter starts from the preselected
                    // answers.
                    bindSurveyData()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    // For any other error type errorData is null, so null goes to showToast and
                    // the screen still closes.
                    val responseException = it.error as? ResourceError
                    val errorData = responseException?.retrofitException
                    showToast(errorData?.errorMessage)
                    finish()
                }

                ResourceStatus.LOADING -> {
                    showLoading()
                }
            }
        }

        viewModel.getSubmitLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    val resData = (it.data as BaseResponseModel?)
                    showToast(resData?.message)
                    // Records the submission only on success; error paths leave this flag
                    // untouched.
                    viewModel.getDataManager().setKycSurveySubmitted(true)
                    finish()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    val responseException = it.error as? ResourceError
                    val errorData = responseException?.retrofitException
                    showToast(errorData?.errorMessage)
                    if (errorData != null) {
                        // a 400 response keeps the screen open so the answers can be corrected
                        if (errorData.statusCode != 400) {
                            finish()
                        }
                    } else {
                        // Without error details there is no code to check, so the screen closes.
                        finish()
                    }

                }

                ResourceStatus.LOADING -> {
                    showLoading()
                }
            }
        }
    }

    private fun collectSelections() {
        surveyData?.let {
            it.questions.forEach { surveyQuestionModel ->
                val optionIds = HashSet<String>()
                surveyQuestionModel.options.forEachIndexed { index, surveyQuestionOptions ->
                    if (surveyQuestionOptions.isSelected) {
                        surveyQuestionOptions.id?.let { id ->
                            optionIds.add(id)
                        }

                        // If several options of a single-select question are flagged, the last one
                        // wins. For example, flags at 1 and 3 store 3, while both ids still go
                        // into optionIds.
                        if (surveyQuestionModel.type == AppConstants.QuestionType.SINGLE_SELECT.value) {
                            surveyQuestionModel.id?.let {
                                selectedIndexes[it] = index
                            }
                        }
                    }
                }

                // A question with no id is left out of selectedOptions, even when it has selected
                // options.
                surveyQuestionModel.id?.let {
                    selectedOptions[it] = optionIds
                }
            }

        }
    }

    private fun bindSurveyData() {
        binding.root.visibility = View.VISIBLE
        binding.tvTitle.text = surveyData?.headerInfo?.title
        // let also runs when instruction is null, and isNullOrEmpty hides the view for both null
        // and empty text.
        surveyData?.headerInfo?.instruction.let {
            if (it.isNullOrEmpty()) {
                binding.tvInstruction.visibility = View.GONE
            } else {
                binding.tvInstruction.text = it
            }
        }
        // The back icon shows unless the extra is exactly "true". A missing extra counts as not
        // blocked, because null is not "true".
        binding.ivBack.visibility = ViewUtils.getVisibility(
            intent.getStringExtra("PARAM_SCREEN_BLOCKED") != "true"
        )
        // If questions is null, adapter stays null and the list shows nothing.
        adapter = surveyData?.questions?.let {
            SurveyQuestionsAdapter(
                this,
                it,
                this,
                selectedOptions,
                selectedIndexes
            )
        }
        binding.rvQuestions.adapter = adapter
        binding.rvQuestions.layoutManager = LinearLayoutManager(this)
        binding.btnSubmit.setOnClickListener {
            onSubmitClicked(it)
        }
        binding.ivBack.setOnClickListener {
            onBackClicked(it)
        }
    }

    /**
     * Goes through onBackPressed so the blocked-screen rule also applies to the back icon.
     */
    private fun onBackClicked(it: View?) {
        onBackPressed()
    }

    private fun onSubmitClicked(it: View?) {
        // Sends the shared map, which holds both the preselected options and any changes reported
        // through onOptionSelected.
        viewModel.submitSurvey(
            selectedOptions,
            intent.getStringExtra("PARAM_SURVEY_ID")
        )
    }


    /**
     * Replaces the question's whole set rather than merging it, so callers must pass the full
     * current selection.
     */
    override fun onOptionSelected(questionId: String, options: HashSet<String>) {
        selectedOptions[questionId] = options
    }

    override fun onBackPressed() {
        val screenBlocked =
            intent.getStringExtra("PARAM_SCREEN_BLOCKED") ==
                "true"

        if (!screenBlocked) {
            finish()
            return
        }
        // A blocked screen is not closed here. The submit observer decides whether to finish, and
        // it stays open on a 400.
        viewModel.submitSurvey(selectedOptions, intent.getStringExtra("PARAM_SURVEY_ID"))
    }

}
