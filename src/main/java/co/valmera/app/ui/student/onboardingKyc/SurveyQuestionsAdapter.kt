/*
 * Renders each survey question as a title over a freshly built set of buttons, whose checked state
 * comes from the shared selectedOptions map. A click works out the question's new selection and
 * passes it to the listener. For a single-select question it also records the picked index in
 * selectedIndexes and rebinds the row. The buttons sit in a plain LinearLayout, not a RadioGroup,
 * so only that rebind clears the other radio buttons. It relies on the listener having stored the
 * new selection first.
 */
package co.valmera.app.ui.student.onboardingKyc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.kycSurvey.SurveyQuestionModel
import co.valmera.app.utils.AppConstants

/**
 * The survey's questions, each with its options: radio buttons for a single-select question,
 * check boxes otherwise. selectedOptions and selectedIndexes are the screen's own maps; a change
 * updates them and tells the listener the question's whole selection.
 */
class SurveyQuestionsAdapter(
    private val context: Context,
    private val questions: List<SurveyQuestionModel>,
    private val listener: OptionSelectionListener,
    private val selectedOptions: HashMap<String, HashSet<String>>,
    private val selectedIndexes: HashMap<String, Int>
) : RecyclerView.Adapter<SurveyQuestionsAdapter.QuestionHolder>() {

    class QuestionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_survey_question)
        val options: LinearLayout = view.findViewById(R.id.ll_survey_options)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        QuestionHolder(LayoutInflater.from(context).inflate(R.layout.item_survey_question, parent, false))

    override fun getItemCount(): Int = questions.size

    override fun onBindViewHolder(holder: QuestionHolder, position: Int) {
        val question = questions[position]
        val questionId = question.id
        holder.title.text = question.title
        // Holders are recycled, so the buttons left by the question bound before are removed
        // before this question's buttons are added.
        holder.options.removeAllViews()
        val single = question.type == AppConstants.QuestionType.SINGLE_SELECT.value
        question.options.forEachIndexed { index, option ->
            val button: CompoundButton = if (single) RadioButton(context) else CheckBox(context)
            button.text = option.text
            // A button is checked only if selectedOptions holds its id; a null question or option
            // id shows as unchecked.
            button.isChecked = questionId != null && option.id != null &&
                selectedOptions[questionId]?.contains(option.id) == true
            button.setOnClickListener {
                // Without both ids there is no key for the selection, so no map changes and the
                // listener is not told.
                if (questionId == null || option.id == null) return@setOnClickListener
                val picked = if (single) {
                    selectedIndexes[questionId] = index
                    hashSetOf(option.id!!)
                } else {
                    // A copy is edited, so the map entry stays as it was until the listener stores
                    // the result; by now isChecked already reflects this click.
                    HashSet(selectedOptions[questionId].orEmpty()).apply {
                        if (button.isChecked) add(option.id!!) else remove(option.id!!)
                    }
                }
                listener.onOptionSelected(questionId, picked)
                // This runs after the listener so the rebind reads the new selection. For example,
                // picking option 2 after option 0 rebinds with only option 2 checked.
                if (single) notifyItemChanged(holder.bindingAdapterPosition)
            }
            holder.options.addView(button)
        }
    }
}
