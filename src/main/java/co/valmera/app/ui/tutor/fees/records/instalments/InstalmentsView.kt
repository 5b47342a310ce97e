/*
 * Callbacks the instalments presenter drives: showInstalments once a fetched record is stored,
 * onRecordError when a fetch fails or brings no record, and onRecordSaved after each save or
 * delete.
 */
package co.valmera.app.ui.tutor.fees.records.instalments

import co.valmera.app.ui.base.CouponHelpView
import co.valmera.app.ui.tutor.fees.bank.BankDetails

/** The instalments screen, as InstalmentsPresenter talks to it. */
interface InstalmentsView : CouponHelpView {
    fun closeScreen()
    fun trackAddEvent()
    fun trackDeleteEvent()
    fun showInstalments()
    fun onRecordSaved()
    fun onRecordError()
    fun onPermissionResult(requestCode: Int, isGranted: Boolean)
    fun showBankDetails(bankDetails: BankDetails)
    fun loadInstalments()
}
