package co.valmera.app.data.model.antmedia

/** A student's answer to a live-session poll: the poll, the session, the student and the chosen option's index. */
data class SubmitPollData(
    val pollId: String?,
    val sessionId: String?,
    val userId: String?,
    val optionIndex: String
)
