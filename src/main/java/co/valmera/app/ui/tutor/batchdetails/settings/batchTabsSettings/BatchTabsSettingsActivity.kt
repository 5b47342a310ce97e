/*
 * Lets a tutor reorder and switch on or off a batch's tabs, then saves only what changed. onCreate
 * needs a batch code extra and otherwise closes at once; with one, it injects and attaches the
 * presenter before asking it to fetch the tab settings. onTabsSettingsLoaded keeps the loaded
 * settings as the baseline and builds the list with drag support. The Save menu item logs an event
 * and builds a request by comparing the adapter's list to that baseline, position by position. It
 * sends the request through the presenter, and onSaveSuccess shows a toast and closes the screen.
 */
package co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.itemtouch.TabsItemTouchCallback
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_batch_tabs_settings.*
import javax.inject.Inject

class BatchTabsSettingsActivity : BaseActivity(), TabsOrderView {

    @Inject
    lateinit var presenter: MvpPresenter<TabsOrderView>

    lateinit var adapter: TabsOrderAdapter

    private var itemTouchHelper: ItemTouchHelper? = null

    lateinit var batchTabsSettings: BatchTabsOrderSettings

    private val tabs:ArrayList<BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel> = ArrayList()

    lateinit var batchCode: String

    /**
     * Stays "ONLINE" when no batch type extra is passed; it picks the analytics label and is
     * handed to the adapter.
     */
    private var batchType: String = "ONLINE"

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        const val PARAM_BATCH_TYPE = "PARAM_BATCH_TYPE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_tabs_settings)
        if (intent.hasExtra(PARAM_BATCH_CODE)){
            batchCode = intent.getStringExtra(PARAM_BATCH_CODE)!!
            if (intent.hasExtra(PARAM_BATCH_TYPE)){
                batchType = intent.getStringExtra(PARAM_BATCH_TYPE)!!
            }
            // Injection must come before the fetch, because presenter is a lateinit field filled
            // by the component.
            setupPresenter()
            setupToolbar()
            presenter.fetchTabsSettings(batchCode)
        }else{
            finish()
        }
    }

    fun setupPresenter() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.save)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                finish()
                return true
            }
            item.itemId == R.id.option_1 -> {
                // Only the logged label differs by batch type; both branches go on to save.
                if (batchType == "ONLINE"){
                    AppConstants.logEvent(this, "Edit tabs save - online")
                }else{
                    AppConstants.logEvent(this, "Edit tabs save - offline")
                }
                saveTabsOrder()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun saveTabsOrder() {
        // Save tapped before the settings load does nothing, because the adapter is only created
        // in setupTabsList.
        if (!::adapter.isInitialized) return
        val tabsOrderRequest: JsonObject? = buildTabsRequest()
        tabsOrderRequest?.let { presenter.updateTabsSettings(it, batchCode) }
    }

    // Only tabs whose position or active state changed are sent; null when nothing changed
    fun buildTabsRequest(): JsonObject? {
        // i is the 1-based order sent to the server and j indexes the baseline list; they advance
        // together. Example: baseline [A,B,C], and the user swaps the first two to get [B,A,C]. B
        // differs from A and gives {id B, order 1}, A differs from B and gives {id A, order 2},
        // and C is skipped.
        var i = 1
        var j = 0
        return JsonObject().also { tabsOfferRequest ->
            val tabs = JsonArray()
            adapter.getTabsList().forEach { model ->
                if (model.tabId != this.batchTabsSettings.data.tabs[j].tabId || model.isActive != this.batchTabsSettings.data.tabs[j].isActive) {
                    val tab = JsonObject()
                    tab.addProperty("id", model.id)
                    tab.addProperty("order", i)
                    tab.addProperty("isActive", model.isActive)
                    tabs.add(tab)
                }
                j++
                i++
            }
            if (tabs.size() > 0) {
                tabsOfferRequest.add("tabsColl", tabs)
            } else {
                // This is a non-local return, so buildTabsRequest itself returns null and the
                // empty JsonObject is dropped.
                return null
            }
        }
    }

    fun setupToolbar() {
        val toolbar = findViewById<View>(co.valmera.app.R.id.toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(getString(R.string.batch_tab_settings))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onTabsSettingsLoaded(batchTabsSettings: BatchTabsOrderSettings) {
        this.batchTabsSettings = batchTabsSettings
        setupTabsList()
    }

    override fun onSaveSuccess() {
        Toast.makeText(this, getString(R.string.saved_successfully), Toast.LENGTH_LONG).show()
        finish()
    }

    fun setupTabsList() {
        // The adapter works on this separate list, so reordering it leaves
        // batchTabsSettings.data.tabs in its loaded order as the comparison baseline.
        tabs.addAll(batchTabsSettings.data.tabs)
        adapter = TabsOrderAdapter(this,tabs)
        adapter.setBatchType(batchType)
        rv_tabs_order.setHasFixedSize(true)
        rv_tabs_order.adapter = adapter
        rv_tabs_order.layoutManager = LinearLayoutManager(this)
        // The touch callback is given the adapter, so drag gestures on rows act on the adapter's
        // list that buildTabsRequest later reads.
        val callback = TabsItemTouchCallback(adapter)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper?.attachToRecyclerView(rv_tabs_order)
    }

}
