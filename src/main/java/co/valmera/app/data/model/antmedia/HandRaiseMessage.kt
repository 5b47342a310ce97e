package co.valmera.app.data.model.antmedia

/** The body of a hand-raise message between tutor and student: the student it is about. */
data class HandRaiseMessage(
    val userId: String? = null
)
