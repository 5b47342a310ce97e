/*
 * Shows a help screen of four steps, each with a down arrow, an up arrow and an info layout that
 * can be opened and closed. Expanding a step hides its down arrow and shows its up arrow and info;
 * collapsing does the reverse, so only one of the two arrows is visible at a time and it shows
 * whether the step is open. The starting visibility comes from the layout. onCreate sets the
 * layout, injects and attaches the presenter, sets up the toolbar and then wires the eight arrow
 * listeners.
 */
package co.valmera.app.ui.tutor.couponManagement.couponHelp

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

import co.valmera.app.ui.base.CouponHelpView
import co.valmera.app.ui.base.BasePresenter2

import javax.inject.Inject

import kotlinx.android.synthetic.main.coupon_help.*

class CouponHelp : BaseActivity(), CouponHelpView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_help)
        // The presenter is a lateinit field filled by injection, so it must run before the
        // presenter is used; reading it earlier throws UninitializedPropertyAccessException.
        injectDependencies()
        setupToolbar()
        // Synthetic view properties look up views in the layout set above, so these listeners must
        // be wired after setContentView.
        stepOneArrowDown.setOnClickListener { expandStepOne() }

        stepOneArrowUp.setOnClickListener { collapseStepOne() }

        stepTwoArrowDown.setOnClickListener { expandStepTwo() }

        stepTwoArrowUp.setOnClickListener { collapseStepTwo() }

        stepThreeArrowDown.setOnClickListener { expandStepThree() }

        stepThreeArrowUp.setOnClickListener { collapseStepThree() }

        stepFourArrowDown.setOnClickListener { expandStepFour() }

        stepFourArrowUp.setOnClickListener { collapseStepFour() }
    }

    private fun collapseStepFour() {
        stepFourArrowUp.visibility = View.GONE
        stepFourArrowDown.visibility = View.VISIBLE
        ll_stepFourInfo.visibility = View.GONE
    }

    private fun expandStepFour() {
        stepFourArrowDown.visibility = View.GONE
        stepFourArrowUp.visibility = View.VISIBLE
        ll_stepFourInfo.visibility = View.VISIBLE
    }

    private fun collapseStepThree() {
        stepThreeArrowUp.visibility = View.GONE
        stepThreeArrowDown.visibility = View.VISIBLE
        ll_stepThreeInfo.visibility = View.GONE
    }

    private fun expandStepThree() {
        stepThreeArrowDown.visibility = View.GONE
        stepThreeArrowUp.visibility = View.VISIBLE
        ll_stepThreeInfo.visibility = View.VISIBLE
    }

    private fun collapseStepTwo() {
        stepTwoArrowUp.visibility = View.GONE
        stepTwoArrowDown.visibility = View.VISIBLE
        ll_stepTwoInfo.visibility = View.GONE
    }

    private fun expandStepTwo() {
        stepTwoArrowDown.visibility = View.GONE
        stepTwoArrowUp.visibility = View.VISIBLE
        ll_stepTwoInfo.visibility = View.VISIBLE
    }

    private fun collapseStepOne() {
        stepOneArrowUp.visibility = View.GONE
        stepOneArrowDown.visibility = View.VISIBLE
        ll_stepOneInfo.visibility = View.GONE
    }

    private fun expandStepOne() {
        stepOneArrowDown.visibility = View.GONE
        stepOneArrowUp.visibility = View.VISIBLE
        ll_stepOneInfo.visibility = View.VISIBLE
    }

    private fun injectDependencies() {
        // Injection fills presenter first, so onAttach can then be called on it.
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
            // Shows the up arrow, whose click arrives in onOptionsItemSelected as
            // android.R.id.home.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = getString(R.string.information)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Filled by activityComponent.inject in injectDependencies and attached to this view right
    // after.
    @Inject
    lateinit var presenter : BasePresenter2<CouponHelpView>
}
