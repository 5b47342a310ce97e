/*
 * Base activity that owns the side navigation drawer shared by tutor, student, parent and guest
 * screens: its header, its option list and the analytics profile sent to WebEngage. A subclass
 * must call setBinding and then setupDrawerActivity, and supply a DrawerViewModel through
 * getViewModel. setupDrawerActivity reads the user type into the login-details fields, builds the
 * header and list, registers the LiveData observers, and then stores or resets the login session
 * from the launching intent. onResume and the view model's refresh signal call refreshDrawer,
 * which re-reads the user type before rebuilding, because updateHeader and the click handlers
 * branch on the fields that updateUserType fills.
 */
package co.valmera.app.ui.common.drawer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.core.view.ViewCompat
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.drawer.DrawerOptionsModel
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.ui.base.CouponHelpView
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.parent.linkstudent.SearchStudentActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.valmera.app.utils.RevolveTextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.webengage.sdk.android.UserProfile
import com.webengage.sdk.android.WebEngage
import io.intercom.android.sdk.Intercom
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.databinding.CommonDrawerBinding
import co.valmera.app.ui.common.di.component.AppComponent
import co.valmera.app.ui.common.utils.isEnabled
import co.valmera.app.ui.common.extensions.isNotEmptyValue
import co.valmera.app.ui.common.extensions.isRenewed
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.ui.common.sidebar.ChildSelectionFragment
import co.valmera.app.ui.common.sidebar.DrawerAdapter
import co.valmera.app.ui.shared.viewmodel.DrawerViewModel
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppConstants.UserType.GUEST
import co.valmera.app.utils.AppConstants.UserType.PARENT
import co.valmera.app.utils.AppConstants.UserType.STUDENT
import co.valmera.app.utils.AppConstants.UserType.TUTOR
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.StringUtils
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import javax.inject.Inject

abstract class DrawerBaseActivity : BaseActivity() {

    /**
     * Filled by updateUserType, and only the field that matches the current user type is updated.
     * The others keep whatever they held before, and updateHeader reads only the one that matches
     * userType.
     */
    var studentLoginDetails: StudentLoginDetails? = null
    var parentLoginDetails: ParentLoginDetails? = null
    var guestLoginDetails: GuestLoginDetails?=null

    /**
     * Lateinit: setBinding must run before setupDrawerActivity and before the first onResume, or
     * the first access throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: CommonDrawerBinding
    /**
     * Assigned only at the end of setupDrawerActivity, so it is null until then. It is handed to
     * startOfflineSync when a sync succeeds.
     */
    var appComponent: AppComponent? = null
    private var drawerLayout: DrawerLayout? = null
    private var toolbar: Toolbar? = null
    private var rootView: View? = null

    var drawerAdapter: DrawerAdapter? = null
    var userType: AppConstants.UserType? = null
    var tutorLoginDetails: TutorLoginDetails? = null

    /** Logs the user out from the drawer's "UTIL_LOGOUT" item; injected with the subclass. */
    @Inject
    lateinit var basePresenter: BasePresenter2<CouponHelpView>

    /**
     * Every observer, header read and click handler here goes through this call. observeViewModel
     * attaches to whatever instance it returns during setup, so later calls need to return that
     * same instance.
     */
    abstract fun getViewModel(): DrawerViewModel

    /**
     * Order matters. The layout and toolbar are stored before the toggle is built. The user type
     * is read before the header, which branches on it. The observers are registered before the
     * session is saved and fetchInitialData runs. If drawerView is null, drawerLayout stays null
     * and every closeDrawers call becomes a no-op.
     */
    protected open fun setupDrawerActivity(drawerView: DrawerLayout?, toolbar: Toolbar?) {

        drawerView?.let {
            setDrawerLayout(it)
        }

        setToolbar(toolbar)
        setRootView(binding.root)

        updateUserType()


        setupDrawerToggle()
        updateHeader()
        setupDrawerList()
        setupClickListeners()
        observeViewModel()

        // The header and list above were built from the session stored earlier. The session saved
        // here reaches the drawer only on the next refreshDrawer, which onResume triggers.
        if (intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE").isNotEmptyValue() && intent.getStringExtra(
                "PARAM_IS_ORG_DETAILS_RESPONSE"
            ).isNotEmptyValue()
        ) {
            // If either extra is missing or empty, the stored session is reset. The same happens
            // when parsing throws (malformed JSON, or a top-level value that is not an object) or
            // when parseUserDetails returns null.
            try {
                val userDetailsJson = intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE")
                val orgDetailsResponse = Gson().fromJson(
                    intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE"),
                    OrgDetailsResponse::class.java
                )
                // asJsonObject throws IllegalStateException when the top-level JSON is an array or
                // a primitive; the catch below turns that into a session reset.
                val jsonObject =
                    JsonParser.parseString(userDetailsJson)
                        .asJsonObject
                val userLoginDetails = getViewModel().parseUserDetails(jsonObject)
                userLoginDetails?.let {
                    getViewModel().saveLoginDetails(it, orgDetailsResponse)
                } ?: getViewModel().resetSession()
            } catch (e: Exception) {
                getViewModel().resetSession()
                e.printStackTrace()
            }
        } else {
            getViewModel().resetSession()
        }

        // Runs on every path, whether the session was saved or reset.
        getViewModel().fetchInitialData()
        this.appComponent = (application as ValmeraApplication).appComponent


    }


    private fun setupDrawerToggle() {
        // On open and close the options menu is invalidated so it is rebuilt for the new drawer
        // state, and syncState keeps the toolbar's navigation icon matched to that state.
        val drawerToggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                invalidateOptionsMenu()
                syncState()
            }

            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
                invalidateOptionsMenu()
                syncState()
            }
        }

        drawerLayout?.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        // Nested scrolling is turned off for the drawer list, so its scrolls are not passed up to
        // a nested-scrolling parent.
        ViewCompat.setNestedScrollingEnabled(binding.drawerRecyclerView, false)
    }


    /**
     * Both share layouts lead to shareApp; updateHeader decides which one a user sees.
     */
    private fun setupClickListeners() {


        binding.shareLayout.setOnClickListener {
            shareApp()
        }

        binding.guestShareLayout.setOnClickListener {
            shareApp()
        }

        binding.switchChildLayout.setOnClickListener {
            showChildSelection()
        }

        binding.premiumUpgradeLayout.setOnClickListener {
            openIntercomComposer()
        }


    }

    private fun observeViewModel() {

        // SUCCESS also starts offline sync when the view model reports it enabled, passing the
        // appComponent captured at the end of setupDrawerActivity.
        getViewModel().syncState.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    if (getViewModel().isOfflineSyncEnabled()) {
                        println("Offline Sync: Drawer Base Activity")
                        getViewModel().startOfflineSync(appComponent)
                    }
                }
            }
        }

        // Only a true value rebuilds the drawer; false or null is ignored.
        getViewModel().refreshSignal.observe(this) {
            if (it == true) {
                refreshDrawer()
            }
        }

        // On success, three separate steps run. A non-null WebSocket flag is stored. The
        // organization details are saved, and the WebEngage profile is pushed only when the user
        // type value is neither GUEST's value nor -1. The survey is requested only when offline
        // sync is on, the survey has not been dismissed and the org's surveyEnabled flag passes
        // isEnabled. LOADING and ERROR are ignored.
        getViewModel().orgDetailsLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    it.data?.let { response ->
                        val isWebSocketEnabled =
                            response.orgDetailsData?.organizationDetails?.isWebSocketEnabled
                        isWebSocketEnabled?.let { enabled ->
                            getViewModel().setWebSocketEnabled(enabled)
                        }
                    }
                    it.data?.let { response ->
                        val organizationDetails = response.orgDetailsData?.organizationDetails
                        organizationDetails?.let { orgDetails ->
                            getViewModel().saveOrgDetails(orgDetails)
                            if (getViewModel().getUserTypeValue() != AppConstants.UserType.GUEST.value && getViewModel().getUserTypeValue() != -1)
                                setWebEngageUser()
                        }
                    }

                    if (getViewModel().isOfflineSyncEnabled() && !getViewModel().getPreferences().isSurveyDismissed()) {
                        val surveyEnabled =
                            it.data?.orgDetailsData?.organizationDetails?.surveyEnabled
                        if (surveyEnabled.isEnabled()) {
                            getViewModel().showSurvey()
                        }
                    }
                }

                else -> {}
            }
        }

        // LOADING shows the loader only if one is not already up, so it is not stacked on the sync
        // loader. SUCCESS opens the survey's deeplink for the current user type when the response
        // has one.
        getViewModel().activeSurveyLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    if (!isLoadingShown()) {
                        showLoading()
                    }
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    it.data?.let { response ->
                        response.deeplink?.let {
                            DeepLinkHandler.openDeeplink(
                                this,
                                it,
                                getViewModel().getUserTypeValue()
                            )
                        }
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    // For errors that are not ResourceError, the message passed here is null.
                    showMessage((it.error as? ResourceError)?.retrofitException?.errorMessage)
                }
            }
        }
    }

    /**
     * A new adapter is built on every call from the current org details, so each refreshDrawer
     * picks up changed org settings and the current user type.
     */
    private fun setupDrawerList() {

        binding.drawerRecyclerView.setHasFixedSize(true)
        binding.drawerRecyclerView.layoutManager = LinearLayoutManager(this)
        drawerAdapter = DrawerAdapter(this, getViewModel().getOrgDetails())
        // Each click with a deeplink is tracked with the option's display name. The "UTIL_LOGOUT"
        // screen is handled by the injected presenter, after attaching this activity as its view.
        // Every other screen goes to DeepLinkHandler. Options without a deeplink do nothing, but
        // the drawer still closes.
        drawerAdapter?.setOnItemClickListener(object : DrawerAdapter.OnItemClickListener {
            override fun onItemClick(drawerOptionsModel: DrawerOptionsModel?) {
                drawerOptionsModel?.deeplinkModel?.let {
                    trackEvent(
                        "sidepanel_particular_tab_click",
                        drawerOptionsModel.displayName
                    )
                    if (it.screen == "UTIL_LOGOUT") {
                        basePresenter.attachView(this@DrawerBaseActivity)
                        basePresenter.logout2(false)
                    } else DeepLinkHandler.openDeeplink(this@DrawerBaseActivity, it, getViewModel().getUserTypeValue())
                }
                drawerLayout?.closeDrawers()
            }
        })
        binding.drawerRecyclerView.adapter = drawerAdapter
    }

    /**
     * Also runs after the first onCreate, so a session saved in setupDrawerActivity shows up in
     * the header here.
     */
    override fun onResume() {
        super.onResume()
        refreshDrawer()
    }

    private fun setDrawerLayout(layout: DrawerLayout) {
        drawerLayout = layout
    }

    private fun setToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar
    }

    private fun setRootView(view: View) {
        rootView = view
    }

    /**
     * Only login type 1 shows the shared RevolveTextView; any other type hides it. Names longer
     * than 10 characters are cut to their first 9, while a 10-character name is kept whole. For
     * example, "Alexandrina Smith" (17 characters) becomes "Alexandri", and with mobile "98765"
     * the text is "Alexandri:98765". When the mobile is empty, the email follows the colon
     * instead.
     */
    protected fun updateRevolveText() {

        when (getViewModel().getLoginType()) {
            1 -> {
                val user = getViewModel().getCurrentUser()
                var name: String = user.name
                name = if (name.length > 10) {
                    name.substring(0, 9)
                } else {
                    user.name
                }
                val forRevolveText =
                    name + if (getViewModel().getCurrentUser().mobile.length > 0)  ":" + getViewModel().getCurrentUser().mobile else ":" + getViewModel().getCurrentUser().email
                RevolveTextView.setText(forRevolveText)
                RevolveTextView.setVisible(true)
            }

            else -> {
                RevolveTextView.setVisible(false)
            }
        }
    }

    /**
     * Maps the stored numeric user type to the enum and loads that type's details. A value
     * matching no case changes nothing, so userType keeps its previous value, which is null on
     * first use.
     */
    protected fun updateUserType() {
        val userTypeValue = getViewModel().getUserTypeValue()
        when (userTypeValue) {
            TUTOR.value -> {
                userType = TUTOR
                tutorLoginDetails = getViewModel().getTutorDetails()
            }

            STUDENT.value -> {
                userType = STUDENT
                studentLoginDetails = getViewModel().getStudentDetails()
            }

            PARENT.value -> {
                userType = PARENT
                parentLoginDetails = getViewModel().getCurrentParentDetails()
            }

            GUEST.value -> {
                userType = GUEST
                guestLoginDetails = getViewModel().getGuestDetails()
            }

        }


    }

    /**
     * Pushes the current user to WebEngage: it logs in with the user id as a string, sets the
     * profile, then sets custom attributes. The caller in observeViewModel skips guests and the -1
     * user type.
     */
    fun setWebEngageUser() {
        val userInstance = WebEngage.get().user()
        val userBasicDetails = getViewModel().getCurrentUser()

        val profile = UserProfile.Builder().setFirstName(userBasicDetails.name)
            .setEmail(userBasicDetails.email)
            .setPhoneNumber(userBasicDetails.mobile)
            .build()
        userInstance.login(userBasicDetails.id.toString())
        userInstance.setUserProfile(profile)

        userInstance.setAttribute("name", userBasicDetails.name)
        userInstance.setAttribute("email", userBasicDetails.email)
        userInstance.setAttribute("phone", userBasicDetails.mobile)
        userInstance.setAttribute("cp_user_id", userBasicDetails.id)
        // Splits users by id parity: id 7 gives false, id 8 gives true.
        userInstance.setAttribute("is_user_id_even", userBasicDetails.id % 2 == 0)
        userInstance.setAttribute("user_type", userBasicDetails.type)
        userInstance.setAttribute("org_code", OrgConfig.getOrgCode())
        userInstance.setAttribute("org_id", OrgConfig.getOrgId().toInt())

        // The org attributes are sent only when organization details are stored. A null category
        // or cohort is sent as an empty string.
        val orgDetails = getViewModel().getOrgRepository().getOrganizationDetails()
        orgDetails?.let {
            userInstance.setAttribute("country_code", orgDetails.countryCode)
            userInstance.setAttribute("is_international", orgDetails.isInternational)
            userInstance.setAttribute("category", orgDetails.weCategory ?: "")
            userInstance.setAttribute("cohort", orgDetails.weCohort ?: "")
            userInstance.setAttribute("is_blacklisted", orgDetails.weIsBlacklisted)
            userInstance.setAttribute("is_store", orgDetails.weIsStore)
            userInstance.setAttribute("is_sale", orgDetails.weIsSale)

            // Date(Long) reads the stored value as milliseconds since the epoch; the same applies
            // to premium_expiry below.
            orgDetails.orgCreatedDate?.let { date ->
                userInstance.setAttribute("org_created_date", Date(date))
            }
        }

        var premiumStatus = 0

        // Tutor details are read for any non-guest user type. premium_status is 1 only for the
        // exact, case-sensitive string "premium", and 0 for any other value or null.
        val premiumType = getViewModel().getTutorDetails().premiumType

        if (premiumType != null && premiumType.contentEquals("premium")) {
            premiumStatus = 1
        }


        userInstance.setAttribute("premium_status", premiumStatus)


        getViewModel().getTutorDetails().premiumExpiry?.let {
            userInstance.setAttribute("premium_expiry", Date(it))
        }


        // is_renewed is sent only for tutors, derived from the stored renewal count.
        if (getViewModel().isTutor()) {
            userInstance.setAttribute(
                "is_renewed",
                getViewModel().getPreferences().getRenewalCount().isRenewed()
            )
        }
    }

    /**
     * Re-reads the user type first, because the header, the list and the revolve text all depend
     * on it.
     */
    fun refreshDrawer() {
        updateUserType()
        updateHeader()
        setupDrawerList()
        updateRevolveText()
    }

    /**
     * The share row follows the org's isShareOnFacebookVisible flag, and guests get their own
     * share row instead. Each user type then sets its name, image, child switcher, bio and premium
     * rows. If the user type matched none of the cases, only the share rows change.
     */
    protected fun updateHeader() {
        val visibility = getViewModel().getOrgDetails()?.isShareOnFacebookVisible?.isEnabled().toVisibility()

        binding.shareLayout.visibility = visibility
        if (userType === GUEST) {
            binding.guestShareLayout.visibility = VISIBLE
            binding.shareLayout.visibility = GONE
        }
        if (userType === TUTOR) {
            val userBaseModel = tutorLoginDetails?.user
            if (userBaseModel != null) {
                binding.nameText.text = userBaseModel.name
                ImageLoader.load(binding.profileImage, userBaseModel.imageUrl, userBaseModel.name)
            }
            binding.switchChildLayout.visibility = GONE
            if (userBaseModel?.bio.isNullOrEmpty()) binding.bioText.visibility = GONE else {
                binding.bioText.visibility = VISIBLE
                binding.bioText.text = userBaseModel?.bio
            }

            // String?.equals is null-safe, so a null premiumType is not "faculty" and falls
            // through to the premium-status check. Faculty tutors see neither premium row.
            // Otherwise premiumStatus 1 shows the formatted expiry, and any other status shows the
            // upgrade prompt.
            if (tutorLoginDetails?.premiumType.equals("faculty")) {
                binding.premiumUpgradeLayout.visibility = GONE
                binding.premiumLayout.visibility = GONE
            } else {
                if (tutorLoginDetails?.premiumStatus == 1) {
                    binding.premiumLayout.visibility = VISIBLE
                    binding.premiumExpiryText.text =
                        tutorLoginDetails?.premiumExpiry?.let {
                            StringUtils.formatDate(
                                it, DateUtils.DATE_FORMAT
                            )
                        }
                    binding.premiumUpgradeLayout.visibility = GONE
                } else {
                    binding.premiumLayout.visibility = GONE
                    binding.premiumUpgradeLayout.visibility = VISIBLE
                }
            }
        } else if (userType === STUDENT) {
            // Name, image and bio change only when the user model is present; otherwise they keep
            // what they showed before.
            val userBaseModel = studentLoginDetails?.user
            if (userBaseModel != null) {
                binding.nameText.text = userBaseModel.name
            }
            if (userBaseModel != null) {
                ImageLoader.load(binding.profileImage, userBaseModel.imageUrl, userBaseModel.name)
            }
            binding.switchChildLayout.visibility = GONE
            if (userBaseModel != null) {
                if (userBaseModel.bio.isNullOrEmpty()) binding.bioText.visibility = GONE else {
                    binding.bioText.visibility = VISIBLE
                    binding.bioText.text = userBaseModel.bio
                }
            }
            binding.premiumLayout.visibility = GONE
            binding.premiumUpgradeLayout.visibility = GONE
        } else if (userType === PARENT) {
            val userBaseModel = parentLoginDetails?.user
            if (userBaseModel != null) {
                binding.nameText.text = userBaseModel.name
            }
            if (userBaseModel != null) {
                ImageLoader.load(binding.profileImage, userBaseModel.imageUrl, userBaseModel.name)
            }
            binding.switchChildLayout.visibility = VISIBLE

            binding.premiumLayout.visibility = GONE
            binding.premiumUpgradeLayout.visibility = GONE

            // For parents, the bio line shows the selected child. If no child is selected, or the
            // selected id is not among the children, the child image and bio text keep their
            // previous content.
            val selectedChild: StudentBaseModel? =
                findSelectedChild(getViewModel().getCurrentParentDetails().children)
            if (selectedChild != null) {
                ImageLoader.load(binding.childImage, selectedChild.imageUrl, selectedChild.name)
                binding.bioText.text = getString(R.string.currently_viewing_student, selectedChild.name)
            }
        } else if (userType === GUEST) {
            val userBaseModel = guestLoginDetails?.user
            if (userBaseModel != null) {
                binding.nameText.text = userBaseModel.name
                ImageLoader.load(binding.profileImage, userBaseModel.imageUrl, userBaseModel.name)
            }
            binding.switchChildLayout.visibility = GONE
            binding.guestSignupLayout.visibility = VISIBLE
            // The listener is replaced on each header rebuild. It logs the click, swallowing any
            // analytics failure, closes the drawer and opens the registration screen with paramOne
            // "level_0" as a guest.
            binding.guestSignupButton.setOnClickListener {
                try {
                    AnalyticsTracker.sendEvent("guest_signup_click", HashMap(), this)
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                }
                drawerLayout?.closeDrawers()
                val model = DeeplinkModel()
                model.screen="UTIL_LOGIN_REGISTRATION"
                model.paramOne = "level_0"
                DeepLinkHandler.openDeeplink(this, model, GUEST.value)
            }
            if (userBaseModel?.bio.isNullOrEmpty()) binding.bioText.setVisibility(GONE) else {
                binding.bioText.setVisibility(VISIBLE)
                binding.bioText.setText(userBaseModel?.bio)
            }
            binding.premiumLayout.visibility = GONE
            binding.premiumUpgradeLayout.visibility = GONE
        }
    }

    /**
     * A stored selected id of -1 means no child is selected and returns null without scanning.
     * Otherwise it returns the first child with a matching studentId, or null when none matches or
     * the list is empty.
     */
    protected fun findSelectedChild(childList: ArrayList<StudentBaseModel>): StudentBaseModel? {

        if (getViewModel().getSelectedStudentId() == -1) {
            return null
        }

        for (studentBaseModel: StudentBaseModel in childList) {
            if (studentBaseModel.studentId == getViewModel().getSelectedStudentId()) {
                return studentBaseModel
            }
        }

        return null
    }

    /**
     * Opens the child picker for a parent. Each child passed to it is first marked signedUp = 1.
     */
    private fun showChildSelection() {


        val children = getViewModel().getCurrentParentDetails().children

        for (student: StudentBaseModel in children) {
            student.signedUp = 1
        }

        val childSelectionFragment = ChildSelectionFragment()
        val bundle = Bundle()
        bundle.putParcelableArrayList("param_list", children)
        childSelectionFragment.arguments = bundle

        // The first callback handles a picked child: a different child is stored as the selection
        // and the app restarts through LoginLandingActivity so every screen reloads for that
        // child, while the already-selected child just closes the picker. The second callback
        // closes the picker and opens student search.
        childSelectionFragment.setCallbacks(
            { model: StudentBaseModel ->
                if (getViewModel().getSelectedStudentId() != model.studentId) {
                    getViewModel().setSelectedStudentId(model.studentId)
                    startActivity(LoginLandingActivity.createRestartIntent(this))
                } else {
                    childSelectionFragment.dismiss()
                }
            },
            {
                childSelectionFragment.dismiss()
                openSearchStudent()
            },
        )

        childSelectionFragment.show(supportFragmentManager, ChildSelectionFragment.getTag())
    }


    fun openSearchStudent() {
        val searchStudentIntent = Intent(this, SearchStudentActivity::class.java)
        // Sends param_can_go_back as true to SearchStudentActivity.
        searchStudentIntent.putExtra("param_can_go_back", true)
        startActivity(searchStudentIntent)
    }


    /**
     * Uses the org's appUrl. When that is null or empty, it falls back to the Play Store listing
     * for this app's package name.
     */
    private fun shareApp() {

        trackShareFbClick()

        val organizationDetails = getViewModel().getOrganizationDetails()

        val appUrl = organizationDetails?.appUrl

        if (appUrl.isNullOrEmpty()) {
            ErrorLogger.openUrl(this, "https://play.google.com/store/apps/details?id=" + this.applicationContext.packageName)
        } else {
            ErrorLogger.openUrl(this, appUrl)
        }
    }

    /**
     * Opens the Intercom composer prefilled with the premium upgrade text, then closes the drawer.
     */
    private fun openIntercomComposer() {
        val introMessage = this.getString(R.string.str_get_premium_text_new)
        Intercom.client().displayMessageComposer(introMessage)
        drawerLayout?.closeDrawers()
    }

    /**
     * Tutors log one event name; every other user type, including guest or null, logs the
     * student/parent one.
     */
    private fun trackShareFbClick() {
        if (userType === TUTOR) {
            AppConstants.logEvent("Share FB Tutor Click")
        } else {
            AppConstants.logEvent("Share FB Student/Parent Click")
        }
    }

    /**
     * Parents may open payments only once a student is linked; otherwise they get a message. Every
     * non-parent user type opens payments, and only tutors log the click first.
     */
    protected fun openPayments() {
        if (getViewModel().isParent()) {
            if (getViewModel().hasLinkedStudent()) {
                startActivity(Intent(this, PaymentsActivity::class.java))
            } else {
                showMessage(getString(R.string.please_link_student_first))
            }
        } else {
            if (getViewModel().isTutor()) {
                AppConstants.logEventFor(this, "Payments click tutor")
            }
            startActivity(Intent(this, PaymentsActivity::class.java))
        }
    }

    /**
     * Does nothing for any user type other than tutor.
     */
    fun openSmsRecharge() {
        if (getViewModel().isTutor()){
            startActivity(Intent(this, SmsRechargeActivity::class.java))
        }
    }

    /**
     * tutor_id is added only for tutors, and tab_name is left out when null. Any exception while
     * building or sending the event is logged and not rethrown, so the drawer click still goes on
     * to navigation.
     */
    private fun trackEvent(eventName: String, tabName: String?) {
        try {
            val properties = HashMap<String, Any?>()
            if (getViewModel().isTutor())
                properties["tutor_id"] = getViewModel().getCurrentUser().id
            tabName?.let {
                properties["tab_name"] = it
            }
            AnalyticsTracker.sendEvent(eventName, properties, this)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }


    /**
     * Only reloads the profile image from the view model's stored URL, and passes an empty URL
     * when none is stored. Guests and a null userType match no case, so nothing is loaded for
     * them.
     */
    fun updateUserName() {
        var userBaseModel: UserBaseModel? = null
        when (userType) {
            TUTOR -> {
                userBaseModel = tutorLoginDetails?.user
            }

            STUDENT -> {
                userBaseModel = studentLoginDetails?.user
            }

            PARENT -> {
                userBaseModel = parentLoginDetails?.user
            }

            else -> {}
        }

        userBaseModel?.let {
            if (getViewModel().getProfileImageUrl().isNotEmptyValue()) {
                ImageLoader.load(binding.profileImage, getViewModel().getProfileImageUrl(), userBaseModel.name);
            } else {
                ImageLoader.load(binding.profileImage,"", userBaseModel.name);

            }
        }

    }

    /**
     * Must be called before setupDrawerActivity, since that method and onResume read the binding.
     */
    protected fun setBinding(binding: CommonDrawerBinding) {
        this.binding = binding
    }

    companion object {
        /**
         * Runs once, when the class is first initialized, before any drawer activity inflates its
         * layout.
         */
        init {
            // Allows vector drawables to be used from resources on older platform versions
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }


}
