package co.valmera.app.ui.antmedia.ui.session

/**
 * A student's hand-raise state in a live session, as the student's metadata carries it by name:
 * none, requested, accepted, request withdrawn, withdrawn after acceptance, request rejected.
 */
enum class HandraiseStatus {
    HR_NONE,
    HR_REQ,
    HR_ACC,
    HR_REQ_WITHDRAW,
    HR_REQ_ACC_WITHDRAW,
    HR_REQ_REJ
}

/** The same states under the name some screens use. */
typealias HandRaiseStatus = HandraiseStatus
