package co.valmera.app.data.model.tests.student

import co.valmera.app.data.model.peerchallenge.FooterCard
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** A student's result in a test: marks out of the maximum, rank among those who appeared. */
class StudentTestStatsv2 {
    var marks: Double? = null
    var maxMarks: Double = 0.0
    var rank: Int = 0
    var appearedStudents: Int = 0

    /** The test's id for its leaderboard (-1: none) and how many rows the leaderboard shows. */
    var testId: Int = -1
    var limit: Int = 10
    var resultLabel: String? = null
    var resultTime: String? = null
    var firstAttempt: StudentTestStats? = null
    var lastAttempt: StudentTestStats? = null
    var shareabilityData: AppSharingData? = null
    var challengesCard: ScoreBoardSummary? = null
    var canWinCard: FooterCard? = null
    var challengeFriendCTA: FooterCard? = null
}
