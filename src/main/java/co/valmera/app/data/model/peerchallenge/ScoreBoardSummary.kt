package co.valmera.app.data.model.peerchallenge

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** The peer-challenge card of a test's result: a title over the student's scoreboard. */
class ScoreBoardSummary {
    var title: String? = null
    var scoreboardCard: ScoreBoardCard? = null
}

/** The scoreboard: rank (info) and points (info2) with a footer row, or a heading and a call to action. */
class ScoreBoardCard {
    var info: Info? = null
    var info2: Info? = null
    var footer: FooterCard? = null
    var heading: String? = null
    var headingColor: String? = null
    var backgroundUrl: String? = null
    var cta: FooterCard? = null

    class Info {
        var icon: String? = null
        var heading: String? = null
        var subHeading: String? = null
    }
}

/** A row or button of a challenge card: its text, colour, icons, link and how points are won. */
class FooterCard {
    var text: String? = null
    var textColor: String? = null
    var leftIcon: String? = null
    var rightIcon: String? = null
    var deeplink: DeeplinkModel? = null
    var how: How? = null

    class How {
        var ifWon: Int = 0
        var ifLost: Int = 0
        var whenNotAttempted: Int = 0
    }
}
