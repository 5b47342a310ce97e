package co.valmera.app.ui.tutor.couponManagement.couponUsageDetails

import co.valmera.app.utils.ShareHelper

// A member the usage screen calls on ShareHelper, which does not have it yet (see the report).

/** An amount as the screens show money: grouped, with two decimals unless whole. */
fun ShareHelper.formatAmount(value: String?): String = formatValue(value)
