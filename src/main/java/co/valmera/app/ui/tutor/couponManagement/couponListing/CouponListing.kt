/*
 * Shows a tutor's coupon codes in a paged, searchable list and lets each coupon be shared, edited,
 * activated, deactivated, deleted or traced through its edit history. The activity attaches itself
 * to an injected CouponPresenter, asks it for pages of coupons, and receives results through the
 * CouponView callbacks onCouponResponse and onCouponUpdated. Pull-to-refresh, search, deletes and
 * status changes all request a fresh first page, while scrolling to the end appends the next page.
 * One BottomSheetDialog is built once and rebound for whichever coupon's options button was
 * tapped. Typed search text is debounced through a PublishSubject before it reaches the presenter.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponResponseModel
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ShareHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Acts as the view for CouponPresenter and as the listener for row taps and option taps coming
 * from CouponAdapter.
 */
class CouponListing : BaseActivity(), CouponView, CouponAdapter.Listener {


    /**
     * Injected in injectDependencies; nothing may call it before that runs, because
     * setupRecyclerView already fetches the first page through it.
     */
    @Inject
    lateinit var presenter: CouponPresenter<CouponView>
    /**
     * Built once in setupBottomSheet and reused for every coupon; bindBottomSheet resets and
     * refills its rows before each show.
     */
    private var bottomSheet: BottomSheetDialog? = null
    /**
     * Counts the first-page responses that reported at least one coupon. onCouponResponse uses it
     * to tell a tutor with no coupons at all from a search or refresh that simply matched nothing.
     */
    var listedCount = 0
    /**
     * Receives every trimmed query change; the subscription in setupSearchView debounces it before
     * a fetch.
     */
    var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    /**
     * Holds the latest trimmed query, so refreshes, paging and post-update reloads keep the
     * current filter; null until the user types.
     */
    private var searchText: String? = null
    /**
     * Subscription to the debounced search stream, disposed in onDestroy.
     */
    private var searchDisposable: Disposable? = null
    private var adapter: CouponAdapter? = null
    /**
     * These seven rows live inside the bottom sheet layout and are looked up once; bindBottomSheet
     * toggles their visibility per coupon.
     */
    private var shareLayout: LinearLayout? = null
    private var shareCouponLayout: LinearLayout? = null
    private var editCouponLayout: LinearLayout? = null
    private var makeInactiveLayout: LinearLayout? = null
    private var makeActiveLayout: LinearLayout? = null
    private var viewEditHistoryLayout: LinearLayout? = null
    private var deleteLayout: LinearLayout? = null


    /**
     * Order matters: the presenter must be attached before setupRecyclerView fetches, and the
     * adapter must exist before any response arrives.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_listing)
        injectDependencies()
        setupToolbar()
        setupRecyclerView()
        setupBottomSheet()
        setupSearchView()

        // One analytics property map is shared by the empty-state button and the floating button,
        // so both report the same screen name.
        val properties: HashMap<String, Any?> = HashMap()
        properties["screen_name"] = "course"

        findViewById<Button>(R.id.empty_button).setOnClickListener {
            onCreateCouponClick(properties, it)
        }

        findViewById<FloatingActionButton>(R.id.fabIcon).setOnClickListener {
            onCreateCouponFabClick(properties, it)
        }

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            onRefresh()
        }
    }

    /**
     * Fetches only when isConnected is false, which by its getter means the refresh layout is
     * missing or already shows the spinner; otherwise the swipe does nothing here.
     */
    private fun onRefresh() {
        if (!isConnected) {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
            presenter.getCouponListingModels(pullToRefresh = true, searchString = searchText)
        }
    }

    /**
     * Injects the presenter, then attaches this activity as its view so later callbacks have a
     * target.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }


    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.listingToolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById(R.id.listingToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.coupon_code_full))

    }

    /**
     * Sets up the vertical list, requests the first unfiltered page, and adds infinite-scroll
     * paging.
     */
    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(co.valmera.app.R.id.recyclerView)
        adapter = CouponAdapter(this)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        presenter.getCouponListingModels(pullToRefresh = true, searchString = null)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rvInner: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rvInner, dx, dy)
                val layoutManager = rvInner.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                val adapter = rvInner.adapter
                // Paging fires once the last item is visible, e.g. 20 items and last visible
                // position 19 gives 19 + 1 == 20; the presenter flags stop duplicate requests
                // while one is loading or when no more pages exist.
                if (adapter != null && lastVisibleItemPosition + 1 == adapter.itemCount) {
                    if (!presenter.isLoading && presenter.isLoadMore)
                        presenter.getCouponListingModels(searchString = searchText,pullToRefresh = false)
                }
            }
        })

        findViewById<LinearLayout>(R.id.layout_search).setOnClickListener { onSearchLayoutClick(it) }
    }

    /**
     * Tapping anywhere on the search strip hides the placeholder label and expands the SearchView,
     * but only if it is still collapsed.
     */
    private fun onSearchLayoutClick(it: View?) {
        val searchView = findViewById<SearchView>(R.id.search_view)
        if (searchView.isIconified) {
            findViewById<TextView>(R.id.tv_search).visibility = View.GONE
            searchView.isIconified = false
        }
    }

    /**
     * Inflates the options sheet once and caches its rows; click handlers are attached later in
     * bindBottomSheet because they depend on the chosen coupon.
     */
    private fun setupBottomSheet() {
        bottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.coupon_bottomsheet_listingscreen, null)
        bottomSheet?.setContentView(view)
        shareLayout = view.findViewById(R.id.llshare)
        shareCouponLayout = view.findViewById(R.id.ll_sharecoupon)
        editCouponLayout = view.findViewById(R.id.ll_edit_coupon)
        makeInactiveLayout = view.findViewById(R.id.ll_make_inactive)
        makeActiveLayout = view.findViewById(R.id.ll_make_active)
        viewEditHistoryLayout = view.findViewById(R.id.ll_view_edit_history)
        deleteLayout = view.findViewById(co.valmera.app.R.id.ll_delete)

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            onCancelBottomSheetClick(
                it
            )
        }
    }

    private fun onCancelBottomSheetClick(it: View?) {
        bottomSheet?.dismiss()
    }


    /**
     * Reuses a one-item menu layout and turns its only item into a help icon.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).icon = ContextCompat.getDrawable(this, R.drawable.ic_info_help)
        menu.findItem(R.id.option_1).title = getString(R.string.help)
        return true
    }

    /**
     * Both back navigation and the help item are consumed here; any other item falls through to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.option_1 -> {
                DeepLinkHandler.openDeeplink(this, createHelpDeeplink())
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Builds a deeplink that opens the in-app web view screen on the coupon help page; any
     * exception is printed and a partly filled model is still returned.
     */
    private fun createHelpDeeplink(): DeeplinkModel {
        val deeplinkModel = DeeplinkModel()
        try {
            deeplinkModel.screen = "UTIL_WEBVIEW"
            deeplinkModel.paramOne = "http://couponhelp.example/"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deeplinkModel
    }

    /**
     * Handles a page of coupons: a pull-to-refresh response replaces the list and picks which
     * screen state to show, while any other response only appends. The s argument is the search
     * string the page was fetched with.
     */
    override fun onCouponResponse(pullToRefresh: Boolean, couponListingBaseModel: CouponListingBaseModel?, s: String?) {
        val couponListingModel = couponListingBaseModel?.data?.coupons
        if (pullToRefresh) {

            // A missing body or total count is treated as zero coupons.
            val couponCount = couponListingBaseModel?.data?.totalCount ?: 0
            if (couponCount != 0) {
                //show listing screen
                findViewById<LinearLayout>(R.id.couponContent).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.recyclerViewContent).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layout_search).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.fabIcon).show()
                findViewById<LinearLayout>(R.id.ll_empty_state).visibility = View.GONE
                findViewById<TextView>(R.id.tv_description).text =  getString(R.string.x_your_coupon_codes,couponCount)
                findViewById<LinearLayout>(R.id.ll_no_content).visibility = View.GONE
                // This listedCount variable is used increase each time whenever api success.
                // It is used for searching item handling
                listedCount++
            } else if (couponCount == 0 && listedCount == 0) {
                //show empty screen
                findViewById<LinearLayout>(R.id.couponContent).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.fabIcon).hide()
                findViewById<LinearLayout>(R.id.ll_empty_state).visibility = View.VISIBLE
            } else if (couponCount == 0 && listedCount != 0 && s != "") {
                //show no result canvas inside api response(by searching)
                findViewById<LinearLayout>(R.id.couponContent).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.recyclerViewContent).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.fabIcon).show()
                findViewById<LinearLayout>(R.id.ll_no_content).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_empty_state).visibility = View.GONE
            } else if (couponCount == 0 && listedCount != 0 && s == "") {
                //show no result canvas inside api response
                findViewById<LinearLayout>(R.id.couponContent).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.fabIcon).hide()
                findViewById<LinearLayout>(R.id.ll_empty_state).visibility = View.VISIBLE
            }

            // Replacing items and stopping the spinner happen for every refresh branch, including
            // zero results, so an empty list clears the old rows.
            adapter?.setItems(couponListingModel)
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        } else {
            adapter?.addItems(couponListingModel)
        }
    }

    override fun showRefreshLoader() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
    }

    /**
     * The empty-state button and the floating button both log the same event and open the coupon
     * creation flow without edit extras.
     */
    private fun onCreateCouponClick(properties: HashMap<String, Any?>, it: View?) {
        AnalyticsTracker.trackEvent("create_coupon_click", properties, this@CouponListing)

        startActivity(
            Intent(this@CouponListing, CouponCreateDiscountType::class.java)
        )
    }

    private fun onCreateCouponFabClick(properties: HashMap<String, Any?>, it: View?) {
        AnalyticsTracker.trackEvent("create_coupon_click", properties, this@CouponListing)
        startActivity(Intent(this@CouponListing, CouponCreateDiscountType::class.java))
    }



    /**
     * Rebinds the shared sheet to the tapped coupon before showing it, so rows and handlers match
     * that coupon.
     */
    override fun onOptionsClicked(couponListingModel: CouponListingModel) {
        bindBottomSheet(couponListingModel)
        bottomSheet?.show()

    }

    /**
     * Chooses which actions apply from the coupon's status, type and isEditable flag, then rebinds
     * every row's click handler to this coupon's code and deeplink.
     */
    private fun bindBottomSheet(couponListingModel: CouponListingModel) {

        val status = couponListingModel.couponStatus?.status
        val localeType = couponListingModel.couponType?.type
        val couponCode = couponListingModel.couponCode?.code
        val deeplink = couponListingModel.deeplink
        // Only isEditable equal to 1 counts as editable; null or any other value disables edit,
        // activation changes and delete.
        val isValid = couponListingModel.isEditable == 1


        // Every row is hidden first because the sheet is reused; without this, options left
        // visible for the previous coupon would remain.
        shareLayout?.visibility = View.GONE
        shareCouponLayout?.visibility = View.GONE
        makeInactiveLayout?.visibility = View.GONE
        makeActiveLayout?.visibility = View.GONE
        editCouponLayout?.visibility = View.GONE
        viewEditHistoryLayout?.visibility = View.GONE
        deleteLayout?.visibility = View.GONE

        // INACTIVE coupons can be reactivated; EXPIRED, EXHAUSTED and COMING SOON only offer edit
        // and delete when editable. All four always show edit history. Any other status leaves
        // every row hidden.
        if (status == "INACTIVE") {
            if (isValid) {
                editCouponLayout?.visibility = View.VISIBLE
                makeActiveLayout?.visibility = View.VISIBLE
                deleteLayout?.visibility = View.VISIBLE
            }
            viewEditHistoryLayout?.visibility = View.VISIBLE
        } else if (status == "EXPIRED") {
            if (isValid) {
                editCouponLayout?.visibility = View.VISIBLE
                deleteLayout?.visibility = View.VISIBLE
            }
            viewEditHistoryLayout?.visibility = View.VISIBLE
        } else if (status == "EXHAUSTED") {
            if (isValid) {
                editCouponLayout?.visibility = View.VISIBLE
                deleteLayout?.visibility = View.VISIBLE
            }
            viewEditHistoryLayout?.visibility = View.VISIBLE
        } else if (status == "COMING SOON") {
            if (isValid) {
                editCouponLayout?.visibility = View.VISIBLE
                deleteLayout?.visibility = View.VISIBLE
            }
            viewEditHistoryLayout?.visibility = View.VISIBLE
        } else if (status == "ACTIVE") {
            if (localeType == "Public" || localeType == "Private") {
                if (isValid) {
                    editCouponLayout?.visibility = View.VISIBLE
                    makeInactiveLayout?.visibility = View.VISIBLE
                    deleteLayout?.visibility = View.VISIBLE
                }
                val dataManager = presenter.getDataManager()
                // shareLayout gets the visibility computed for the negated share-mode flag and
                // shareCouponLayout the visibility for the flag itself, so the two rows are chosen
                // from one setting.
                shareLayout?.visibility = ViewUtils.getVisibility(!ViewUtils.isEnabled(dataManager?.getShareMode()))
                shareCouponLayout?.visibility = ViewUtils.getVisibility(ViewUtils.isEnabled(dataManager?.getShareMode()))
                viewEditHistoryLayout?.visibility = View.VISIBLE
            }
        }


        /*****
         * events clicks on Share option
         */shareLayout?.setOnClickListener { view -> shareCouponLink(deeplink, couponCode, view) }
        /*****
         * events clicks on Delete options
         */deleteLayout?.setOnClickListener { view -> onDeleteClick(status, couponCode, view) }
        /*****
         * events clicks on make Active options
         */makeActiveLayout?.setOnClickListener { view -> onActivateClick(couponCode, view) }
        /*****
         * events clicks on Make Inactive options
         */makeInactiveLayout?.setOnClickListener { view -> onDeactivateClick(couponCode, view) }
        /*****
         * events clicks on Edit Layout options
         */editCouponLayout?.setOnClickListener { view -> openEditCoupon(couponCode, view) }
        /*****
         * events clicks on Share options
         */shareCouponLayout?.setOnClickListener { view ->
            shareCoupon(
                deeplink,
                couponCode,
                view
            )
        }
        // Handlers are reassigned on every bind, replacing earlier ones, so each captures the
        // current coupon's values.
        viewEditHistoryLayout?.setOnClickListener { view -> openCouponHistory(couponCode, view) }
    }

    /**
     * Builds a plain share message from the app name, the deeplink base host and the organization
     * code, then hands it with the coupon's deeplink and code to ShareHelper.
     */
    private fun shareLink(deeplink: String?, couponCode: String?) {
        val message =
            getString(R.string.app_name) + " App : " + "http://" + getString(R.string.deeplink_base_url_org) + "/app/store?orgCode=" + OrgConfig.getOrgCode()
        ShareHelper.getInstance()
                .shareCoupon(this, message, deeplink, couponCode)
    }

    /**
     * Closes the sheet, then shares the same kind of message as shareLink, adding the
     * organization's isGenericShare flag, which defaults to 1 when no details are available.
     */
    fun shareCoupon(deeplink: String?, couponCode: String?, view: View?) {
        bottomSheet?.dismiss()
        val message= "${getString(R.string.app_name)} App : " + "http://" + getString(R.string.deeplink_base_url_org) + "/app/store?orgCode=" + OrgConfig.getOrgCode()

        ShareHelper.getInstance()
            .shareCoupon(this, message, deeplink, couponCode, presenter.getOrganizationDetails()?.isGenericShare ?: 1)
    }

    /**
     * Opens the history screen keyed by the coupon code, under the same extra name used by the
     * edit and details screens.
     */
    private fun openCouponHistory(couponCode: String?, view: View?) {
        bottomSheet?.dismiss()
        val intent = Intent(this, CouponHistory::class.java)
        intent.putExtra("PARAM_COUPON_CODE", couponCode)
        startActivity(intent)
    }

    private fun shareCouponLink(deeplink: String?, couponCode: String?, view: View?) {
        shareLink(deeplink, couponCode)
    }

    /**
     * Active coupons cannot be deleted; they get an information dialog instead of the
     * confirmation.
     */
    private fun onDeleteClick(status: String?, couponCode: String?, view: View) {
        if (status == "ACTIVE") {
            showCannotDeleteDialog()
        } else {
            showDeleteConfirmDialog(couponCode)
        }
    }

    /**
     * A non-cancelable informational dialog whose button listener does nothing, so the dialog's
     * own button is the only way to close it.
     */
    fun showCannotDeleteDialog() {
        val confirmDialog = ConfirmDialog(
            this@CouponListing,
            1,
            R.drawable.ic_close_cross_red_circle,
            getString(R.string.cannot_delete_coupon),
            getString(R.string.your_coupon_code_is_active_visible),
            getString(R.string.okay),
            ButtonListener(),
            false,
            ""
        )
        confirmDialog.setCancelable(false)
        // The show guard checks a freshly built dialog, so it passes on every call.
        if(!confirmDialog.isShowing)
            confirmDialog.show()
    }

    /**
     * Empty listener passed to ConfirmDialog for the cannot-delete dialog; both buttons need no
     * extra action.
     */
    class ButtonListener : ConfirmDialog.ConfirmDialogListener {
        override fun onPositiveClick(requestCode: Int) {
        }
        override fun onNegativeClick(requestCode: Int) {
        }
    }

    /**
     * Asks for confirmation with the coupon code inserted into the message; the dialog cannot be
     * dismissed by tapping outside, only through its buttons.
     */
    private fun showDeleteConfirmDialog(couponCode: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.sure_to_delete_coupon, couponCode))
            .setCancelable(false)
            .setNegativeButton(
                R.string.cancel
            ) { dialog: DialogInterface?, id: Int -> dismissDeleteDialog(dialog, id) }
            .setPositiveButton(
                R.string.delete
            ) { dialog: DialogInterface?, id: Int ->
                onConfirmDelete(
                    couponCode,
                    dialog,
                    id
                )
            }
        val alert = builder.create()
        if (!alert.isShowing) alert.show()
    }

    private fun dismissDeleteDialog(
        dialog: DialogInterface?,
        id: Int
    ) {
        dialog?.dismiss()
    }

    /**
     * Sends the delete request, starts this listing activity again, then closes the dialog; the
     * outcome arrives later in onCouponUpdated.
     */
    private fun onConfirmDelete(couponCode: String?, dialog: DialogInterface?, id: Int) {
        presenter.deleteCoupon(couponCode)
        startActivity(Intent(this, CouponListing::class.java))
        dialog?.dismiss()
    }

    /**
     * Handles the result of both delete and status updates. A true successStatus is read as a
     * delete result; otherwise a non-null updated field is read as a status change, and the status
     * argument picks the activated or inactivated message.
     */
    override fun onCouponUpdated(couponResponseModel: CouponResponseModel?, successStatus: Boolean?, status: Boolean) {
        val hasSuccess = successStatus ?: false
        if (hasSuccess) {
            // A successful response without a deleted value, or with deleted false, is reported as
            // a generic error rather than a deletion.
            val isDelete = couponResponseModel?.data?.deleted
            if (isDelete != null) {
                if (isDelete) {
                    showToast(getString(R.string.coupon_code_deleted))
                    bottomSheet?.dismiss()
                    // Reloading with searchText keeps the current filter; a null searchText means
                    // an unfiltered list.
                    presenter.getCouponListingModels(pullToRefresh = true, searchString = searchText)
                } else {
                    showMessage(R.string.something_went_wrong)
                }
            } else {
                showMessage(R.string.something_went_wrong)
            }
        } else if (couponResponseModel?.data?.updated != null) {
            bottomSheet?.dismiss()
            if (status) {
                showMessage(R.string.coupon_activated)
            } else {
                showMessage(R.string.coupon_inactivated)
            }
            presenter.getCouponListingModels(pullToRefresh = true, searchString = searchText)
        } else {
            showMessage(R.string.something_went_wrong)
        }

    }

    /**
     * Deactivate and activate share one confirmation dialog, differing only in the target state
     * passed on.
     */
    private fun onDeactivateClick(couponCode: String?, view: View?) {
        showStatusConfirmDialog(couponCode, false)
    }

    private fun onActivateClick(couponCode: String?, view: View?) {
        showStatusConfirmDialog(couponCode, true)
    }

    /**
     * The message is the prompt, the code and the lowercase target state followed by a question
     * mark; the positive button shows the same state in upper case.
     */
    private fun showStatusConfirmDialog(
        couponCode: String?,
        makeActive: Boolean
    ) {
        val type = if (makeActive) getString(R.string.active_small) else getString(R.string.inactive_small)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.sure_to_make_coupon_active_inactive) + " " + couponCode + " " + type + "?")
            .setCancelable(false)
            .setNegativeButton(
                R.string.cancel
            ) { dialog: DialogInterface?, id: Int -> dismissDialog(dialog, id) }
            .setPositiveButton(
                getString(
                    R.string.make_active_inactive,
                    type.uppercase()
                )
            ) { dialog: DialogInterface?, id: Int ->
                onConfirmStatusChange(makeActive, couponCode, dialog, id)
            }
        val alert = builder.create()
        if (!alert.isShowing) alert.show()
    }

    private fun dismissDialog(dialog: DialogInterface?, id: Int) {
        dialog?.dismiss()
    }

    /**
     * Sends the status change and closes the dialog; the list reloads only after onCouponUpdated
     * reports the update.
     */
    private fun onConfirmStatusChange(
        makeActive: Boolean,
        couponCode: String?,
        dialog: DialogInterface?,
        id: Int
    ) {
        presenter.updateCouponStatus(couponCode, makeActive)
        dialog?.dismiss()
    }

    /**
     * Reuses the creation flow in edit mode, passing the edit flag and the coupon code.
     */
    private fun openEditCoupon(couponCode: String?, view: View?) {
        bottomSheet?.dismiss()
        val intent = Intent(this, CouponCreateDiscountType::class.java)
        intent.putExtra("PARAM_EDIT_COUPON", true)
        intent.putExtra("PARAM_COUPON_CODE", couponCode)
        startActivity(intent)
    }

    override fun hideRefreshLoader() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    /**
     * True only when the refresh layout exists and is not spinning; onRefresh depends on this
     * value.
     */
    override val isConnected: Boolean
        get() = if (findViewById<View?>(R.id.swipe_refresh_layout) != null) !findViewById<SwipeRefreshLayout>(
            R.id.swipe_refresh_layout
        ).isRefreshing else false

    /**
     * Opens the coupon details screen with the code and whether the coupon is editable, using the
     * same isEditable == 1 rule as the options sheet.
     */
    override fun onCouponClicked(couponListingModel: CouponListingModel) {


        val intent = Intent(this, CouponDetails::class.java)
            .putExtra("PARAM_COUPON_CODE", couponListingModel.couponCode?.code)
            .putExtra("PARAM_IS_EDITABLE", couponListingModel.isEditable == 1)
        startActivity(intent)
    }

    /**
     * Whitens the SearchView's inner plate, wires the placeholder label to open and close events,
     * and builds the debounced query pipeline.
     */
    private fun setupSearchView() {
        val searchView = findViewById<SearchView>(R.id.search_view)
        val v = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        v.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        searchView.setOnSearchClickListener { onSearchClick(it) }

        searchView.setOnCloseListener { onSearchClose() }

        searchSubject = io.reactivex.subjects.PublishSubject.create()
        // Queries arriving within 750 ms of each other collapse into one, e.g. typing a, ab, abc
        // quickly fetches only abc; results are delivered on the main thread so views can be
        // touched.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ aString: String -> onSearchQuery(aString) }
            ) { throwable: Throwable -> onSearchError(throwable) }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView default; fetching is driven only by
            // text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // searchText updates immediately so paging and refresh use the newest text, while the
            // fetch itself waits for the debounce.
            override fun onQueryTextChange(newText: String): Boolean {
                searchText = newText.trim()
                searchSubject?.onNext(newText.trim())
                return true
            }
        })
    }

    private fun onSearchClick(it: View?) {
        findViewById<TextView>(R.id.tv_search).visibility = View.GONE
    }

    /**
     * Restores the placeholder label on close; returning false lets the SearchView handle the
     * close itself.
     */
    private fun onSearchClose(): Boolean {
        findViewById<TextView>(R.id.tv_search).visibility = View.VISIBLE
        findViewById<SearchView>(R.id.search_view).visibility = View.VISIBLE
        return false
    }

    /**
     * Stores the debounced query again and reloads the first page filtered by it.
     */
    private fun onSearchQuery(aString: String) {
        searchText = aString
        presenter.getCouponListingModels(pullToRefresh = true, searchString = searchText)
    }

    /**
     * Disposing stops a pending debounced query from calling back into a destroyed activity.
     */
    override fun onDestroy() {
        if (searchDisposable != null && !searchDisposable!!.isDisposed) searchDisposable!!.dispose()
        super.onDestroy()
    }

    /**
     * Back always returns to HomeActivity; FLAG_ACTIVITY_CLEAR_TOP removes activities above an
     * existing home instance, and finish removes this screen too.
     */
    override fun onBackPressed() {
        val intentToHome = Intent(this, HomeActivity::class.java)
        intentToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intentToHome)
        finish()
    }

    /**
     * Leaving the screen collapses the search view and shows the placeholder label again.
     */
    override fun onStop() {
        super.onStop()
        findViewById<TextView>(R.id.tv_search).visibility = View.VISIBLE
        findViewById<SearchView>(R.id.search_view).onActionViewCollapsed()
    }

    private fun onSearchError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * A new intent reloads the first page without a search filter, even though searchText keeps
     * its earlier value for later refreshes.
     */
    override fun onNewIntent(intent: Intent) {
        presenter.getCouponListingModels(pullToRefresh = true, searchString = null)
        super.onNewIntent(intent)
    }

}
