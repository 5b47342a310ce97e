package co.valmera.app.ui.student.onboardingKyc

/** Told a question's whole selection whenever the user changes it. */
interface OptionSelectionListener {
    fun onOptionSelected(questionId: String, options: HashSet<String>)
}
