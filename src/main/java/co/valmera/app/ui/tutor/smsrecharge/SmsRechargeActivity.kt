/*
 * Lets the user pick a quantity of SMS credits or live-stream hours, shows the subtotal, tax and
 * total, and starts an online payment whose result goes to the presenter for verification. The
 * boolean intent extra "live" picks the mode once in onCreate, and every handler branches on it.
 * The chosen quantity is kept only as the text of tv_sms_units and is read back through units. The
 * presenter calls showSmsDetails or showLiveStreamData, which store the model that the click
 * handlers and summaries later read with !!. The payment result comes back through
 * onActivityResult under request code 6009, and the presenter's success callbacks set RESULT_OK
 * and finish.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.tutor.smsrecharge.Presenter
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeView
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ShareHelper
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel.SmsDetailsData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import kotlinx.android.synthetic.main.activity_sms_recharge.*
import java.util.Locale
import javax.inject.Inject

class SmsRechargeActivity : BaseActivity(), SmsRechargeView {

    @Inject
    lateinit var presenter: Presenter<SmsRechargeView>

    /**
     * Set only by showSmsDetails; SMS-mode handlers and updateSmsSummary read it with !!, so they
     * rely on that callback having run.
     */
    var smsDetails: SmsDetailsData? = null
    /**
     * Set only by showLiveStreamData and read by the live-mode handlers and summaries.
     */
    var liveStreamData: LiveStreamResponseModel? = null
    var isLive = false

    /**
     * Parses the visible quantity, e.g. "150" gives 150; empty or cleared text counts as 0.
     */
    private val units: Long
        get() {
            val unitsStr = tv_sms_units.text
            return if (TextUtils.isEmpty(unitsStr)) 0
            else unitsStr.toString().toLong()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_recharge)
        getActivityComponent().inject(this)
        // The presenter must be attached before it is asked about redirect or permission below.
        attachPresenters()
        // When redirecting, the help-and-support deeplink opens only if one exists, but the screen
        // finishes either way.
        if (presenter.shouldRedirectToSupport()) {
            presenter.getOrganizationDetails()?.helpAndSupport?.deeplink?.let {
                DeepLinkHandler.openDeeplink(this, it)
            }
            finish()
        } else {
            isLive = intent.getBooleanExtra("live", false)
            setupClickListeners()
            // Without permission nothing is fetched; a toast is shown and the activity closes.
            if (presenter.hasPermission()) {
                if (isLive)
                    presenter.fetchLiveStreamDetails()
                else
                    presenter.fetchSmsDetails()
            } else {
                showToast(getString(R.string.no_permission))
                finish()
            }
        }
    }

    override fun onDestroy() {
        // The view is detached before super.onDestroy so the presenter stops holding this
        // activity.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun attachPresenters() {
        presenter.attachView(this)
    }

    /**
     * The title depends on the mode; the up arrow is enabled so that onOptionsItemSelected
     * receives android.R.id.home.
     */
    private fun setupToolbar(isLive: Boolean) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if(isLive){
            supportActionBar!!.title = getString(R.string.recharge_live)
        }else {
            supportActionBar!!.title = getString(R.string.sms_recharge_header)
        }
    }

    private fun setupClickListeners() {
        setupToolbar(isLive)

        tv_min_sms.setOnClickListener { onMinSmsClicked(it) }
        tv_min_sms_2x.setOnClickListener { onMinSms2xClicked(it) }
        tv_min_sms_5x.setOnClickListener { onMinSms5xClicked(it) }
        tv_clear.setOnClickListener { onClearClicked(it) }
        btn_pay.setOnClickListener { onPayClicked(it) }
    }

    /**
     * Resets the whole summary and clears the quantity, then labels the quick-add buttons with
     * minimumSMS times 1, 2 and 5, e.g. 100 gives "+ 100", "+ 200", "+ 500".
     */
    override fun showSmsDetails(smsDetailsModel: SmsDetailsData?) {
        this.smsDetails = smsDetailsModel
        tv_sms_left_text.text = getString(R.string.sms_left)
        tv_sms_left.text = smsDetailsModel!!.smsLeft.toString()
        tv_min_sms.text = String.format("+ %d", smsDetailsModel.minimumSMS)
        tv_min_sms_2x.text = String.format("+ %d", smsDetailsModel.minimumSMS * 2)
        tv_min_sms_5x.text = String.format("+ %d", smsDetailsModel.minimumSMS * 5)
        tv_note.text = smsDetailsModel.text
        tv_total_sms.text = "0"
        tv_price.text = "0"
        tv_subtotal_sms.text = "0"
        tv_gst_sms.text = "0"
        tv_sms_units.text = null
        btn_pay.text = getString(R.string.recharge)
        totalText.text = getString(R.string.total_sms)

        // The tax row is shown only for a positive rate.
        if (smsDetailsModel.tax!! > 0f) {
            llGst.visibility = View.VISIBLE
            gstText.text = getString(R.string.gst_percent, smsDetailsModel.tax)
        } else {
            llGst.visibility = View.GONE
        }
        updateSmsSummary()
    }

    /**
     * Quick-add buttons add to the current quantity instead of replacing it: 100 already entered
     * plus a minimum of 100 gives 200.
     */
    private fun onMinSmsClicked(view: View) {
        tv_sms_units.text = (units + if (isLive) {
            liveStreamData?.data?.minimumLive!!.toLong()
        } else {
            smsDetails!!.minimumSMS
        }).toString()
        if (isLive) {
            updateLiveSummary()
        } else {
            updateSmsSummary()
        }
    }

    private fun onMinSms2xClicked(view: View) {
        tv_sms_units.text = (units + if (isLive) {
            (liveStreamData?.data?.minimumLive!! * 2).toLong()
        } else {
            smsDetails!!.minimumSMS * 2
        }).toString()
        if (isLive) {
            updateLiveSummary()
        } else {
            updateSmsSummary()
        }
    }

    /**
     * Adds minimumSMS times 5 in SMS mode but minimumLive times 4 in live mode, matching the
     * button labels set in the two show methods.
     */
    private fun onMinSms5xClicked(view: View) {
        tv_sms_units.text = (units + if (isLive) {
            (liveStreamData?.data?.minimumLive!! * 4).toLong()
        } else {
            smsDetails!!.minimumSMS * 5
        }).toString()
        if (isLive) {
            updateLiveSummary()
        } else {
            updateSmsSummary()
        }
    }

    private fun onClearClicked(view: View) {
        // Emptying the text makes units read 0, so the summary that follows shows zeros and greys
        // out the clear label.
        tv_sms_units.text = null
        if (isLive) {
            updateLiveSummary()
        } else {
            updateSmsSummary()
        }
    }

    /**
     * Subtotal is units times perSmsCost divided by 100, and tax is the rate as a percent of it,
     * rounded to two decimals: 500 units at perSmsCost 20 and tax 18 give 100 + 18.0 = 118.
     */
    private fun updateSmsSummary() {
        tv_total_sms.text = units.toString()
        val subtotal = units * smsDetails!!.perSmsCost / 100
        val tax = smsDetails?.tax!!
        val gst = (tax * subtotal / 100f).round()
        val shareHelper = ShareHelper.getInstance()
        tv_subtotal_sms.text = shareHelper.format(subtotal.toString(), 0)
        tv_gst_sms.text = shareHelper.formatValue(gst.toString())
        tv_price.text = shareHelper.formatValue((subtotal + gst).toString())
        btn_pay.text =
            getString(R.string.recharge_for, shareHelper.format((subtotal + gst).toString(), 2))

        // The clear label is greyed when nothing is selected and uses the primary colour
        // otherwise.
        if (units == 0L)
            tv_clear.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorSecondaryText
                )
            )
        else
            tv_clear.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )
    }

    /**
     * Here the subtotal is units times perLiveCost, rounded, with no division by 100, and a
     * missing tax rate counts as 0: 4 × 250.5 = 1002.0, tax 18 gives 180.36, total 1182.36.
     */
    private fun updateLiveSummary() {
        tv_total_sms.text = units.toString()

        val subtotal = (units * liveStreamData?.data?.perLiveCost!!).round()
        val tax = liveStreamData?.data?.tax ?: 0f
        val gst = (subtotal * tax / 100f).round()
        val shareHelper = ShareHelper.getInstance()
        tv_subtotal_sms.text = shareHelper.formatValue(subtotal.toString())
        tv_gst_sms.text = shareHelper.formatValue(gst.toString())
        tv_price.text = shareHelper.formatValue((subtotal + gst).toString())
        btn_pay.text = getString(
            R.string.recharge_for,
            shareHelper.format((subtotal + gst).round().toString(), 2)
        )

        if (units == 0L)
            tv_clear.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorSecondaryText
                )
            )
        else
            tv_clear.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )
    }


    fun onPayClicked(view: View) {

        // A zero quantity never starts a payment.
        if (units == 0L) {
            showErrorMessage(getString(R.string.select_non_zero_value))
        } else {
            if(isLive){
                // The live minimum is the outstanding negative credits (0 when absent) plus
                // minimumLive, e.g. 2 + 5 = 7.
                val minLiveCredits = (liveStreamData?.data?.negativeCredits?.toLong() ?: 0L)+liveStreamData?.data?.minimumLive!!
                Log.d("mincredits",minLiveCredits.toString())
                if(units <minLiveCredits){
                    showMessage(getString(R.string.minimun_recharge_should_be_of,minLiveCredits))

                }else {
                    // The amount sent is the taxed live total times 100, truncated to Long:
                    // 1182.36 becomes 118236.
                    val subTotal1 = (units.toFloat() * liveStreamData?.data?.perLiveCost!!).round()
                    startPayment(
                        ((subTotal1 + (liveStreamData?.data?.tax!! * subTotal1 / 100).round()) * 100f).toLong(),
                        units,
                        "Live Recharge"
                    )
                }
            }else{
                // perSmsCost is not divided by 100 here, so the amount is 100 times the displayed
                // total: 500 × 20 = 10000, plus 1800 tax, gives 11800 against the 118 shown.
                val subTotal = units * smsDetails!!.perSmsCost
                startPayment(
                    (subTotal + (smsDetails?.tax!! * subTotal / 100f).round()).toLong(),
                    units,
                    "SMS Recharge"
                )
            }


        }
    }

    // Rounds to two decimals; any decimal comma is turned into a dot before parsing
    fun Float.round(): Float {
        // Locale.US formats with a dot, e.g. 180.3599 becomes "180.36" and then 180.36f; the
        // result is still a Float.
        val numberStr = String.format(Locale.US, "%.2f", this)
        val numberStr_mNew = numberStr.replace(",", ".")
        return numberStr_mNew.toFloat()
    }

    /**
     * The quantity travels as PARAM_ID in string form, and request code 6009 must match the check
     * in onActivityResult.
     */
    private fun startPayment(amount: Long, id: Long, label: String) {
        Log.d("amount",amount.toString())
        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", id.toString())
                .putExtra("PARAM_ID_LABEL", label),
            6009
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the payment screen is handled; cancelled or other results
        // are ignored.
        if (requestCode == 6009 && resultCode == Activity.RESULT_OK) {
            val razorPayId = data?.getStringExtra("PARAM_RAZORPAY_ID")
            // A missing payment id or missing result intent is reported as an error and nothing is
            // verified.
            if (razorPayId == null || data == null) {
                showErrorMessage(getString(R.string.error_occured))
                return
            }
            // The quantity echoed back by the payment screen is preferred; if it is absent or not
            // numeric, the current on-screen units are used.
            val id = data.getStringExtra("PARAM_ID")?.toLongOrNull() ?: units
            if (isLive) {
                // The amount passed on is the one returned by the payment screen, 0 if absent, and
                // the mode decides which verification the presenter runs.
                presenter.verifyLivePayment(
                    razorPayId,
                    data.getLongExtra("PARAM_AMOUNT", 0L),
                    id
                )
            } else {
                presenter.verifySmsPayment(
                    razorPayId,
                    data.getLongExtra("PARAM_AMOUNT", 0L),
                    id
                )
            }
        }
    }

    override fun onRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        // The empty RESULT_OK intent tells the calling screen that a recharge went through.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Mirrors showSmsDetails for live streams: the remaining duration replaces SMS left and the
     * quick-add buttons show minimumLive times 1, 2 and 4.
     */
    override fun showLiveStreamData(liveStreamData: LiveStreamResponseModel) {
        this.liveStreamData = liveStreamData
        tv_sms_left_text.text = getString(R.string.duration_left)
        tv_sms_left.text = liveStreamData.data?.durationLeft
        tv_min_sms.text = String.format("+ %d", liveStreamData.data?.minimumLive)
        tv_min_sms_2x.text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 2)
        tv_min_sms_5x.text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 4)
        tv_note.text = liveStreamData.data?.text
        tv_total_sms.text = "0"
        tv_price.text = "0"
        tv_subtotal_sms.text = "0"
        tv_gst_sms.text = "0"
        tv_sms_units.text = null
        btn_pay.text = getString(R.string.recharge)
        totalText.text = getString(R.string.total_duration_in_hrs)

        // When the tax rate is null, the tax row's visibility is left as it is in the layout.
        liveStreamData.data?.tax?.let { tax ->
            llGst.visibility = ViewUtils.getVisibility(tax > 0f)
            if (tax > 0f)
                gstText.text = getString(R.string.gst_percent, tax)
        }
        updateLiveSummary()
    }

    override fun onLiveStreamRechargeSuccess() {
        // Like onRechargeSuccess, this reports RESULT_OK and closes, but with the live-stream
        // message.
        showToast(getString(R.string.live_stream_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }
}
