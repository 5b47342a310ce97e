package co.valmera.app.ui.common.appSharability.data

/** How a shared score card looks: background, logo, title colour, the org's name and a footer line. */
class TemplateData {
    var bgImageUrl: String? = null
    var logoUrl: String? = null
    var titleColor: String? = null
    var orgName: String? = null
    var appIconUrl: String? = null
    var footerSubtitle: String? = null
}
