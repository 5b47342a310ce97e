/*
 * Shows a coupon's edit history as a plain list. onCreate reads the code from the
 * "PARAM_COUPON_CODE" extra and calls the history endpoint on an IO thread. Back on the main
 * thread, each entry of the "data" array becomes one line of action and formatted time. A failed
 * call shows the backend's error message. The subscription is kept so onDestroy can drop it, and
 * the toolbar's up arrow acts as back.
 */
package co.valmera.app.ui.tutor.couponManagement.couponHistory

import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.CouponApi
import co.valmera.app.utils.DateUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** A coupon's (PARAM_COUPON_CODE) edit history: what was done to it and when, latest first. */
class CouponHistory : BaseActivity() {

    /**
     * The one history call. It is held so that onDestroy can dispose it.
     */
    private var call: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_history)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.edit_history)
        // A missing extra becomes an empty code, which is still sent to the backend.
        val code = intent.getStringExtra("PARAM_COUPON_CODE").orEmpty()
        // This screen calls the backend itself, taking the data manager from the application's
        // component rather than from a presenter.
        val dataManager = (application as ValmeraApplication).appComponent.dataManager()
        call = dataManager.api(CouponApi::class.java).history(dataManager.bearer(), code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answer ->
                val rows = answer.getAsJsonArray("data").map {
                    val entry = it.asJsonObject
                    // An entry with action "Activated" and a time in millis becomes "Activated · "
                    // followed by that time as DateUtils formats it.
                    entry.get("action").asString + " · " + DateUtils.formatDateTime(entry.get("at").asLong)
                }
                // The adapter is set only once the answer arrives, so the list stays empty while
                // the call runs or after it fails.
                findViewById<ListView>(R.id.historyList).adapter =
                    ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
            }, { showErrorMessage(RetrofitException.from(it).errorMessage) })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposing before super means an answer that comes in late never sets an adapter on a
        // destroyed screen.
        call?.dispose()
        super.onDestroy()
    }
}
