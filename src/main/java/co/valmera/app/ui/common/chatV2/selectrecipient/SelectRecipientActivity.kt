/*
 * Lets the user pick chat recipients for four flows, chosen by the extra_type intent extra:
 * opening a one-to-one chat, starting a group, adding members to an existing group, or sending a
 * broadcast. onCreate reads the intent and builds the toolbar, list, search box and buttons. It
 * then asks the presenter for filters and the first page of recipients, and the presenter answers
 * through onRecipientsLoaded and onFilterLoaded. Search text passes through a debounced subject,
 * and scrolling to the last row pulls the next page; both pass the ID sets held in the four filter
 * maps. The next button hands the selection to the group or broadcast screen, whose results return
 * through onActivityResult and are pushed back into the adapter.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chat.filters.RecipientFilterHelper
import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.app.utils.AppConstants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_multiple_selection.*
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class SelectRecipientActivity : BaseActivity(), RecipientView {
    /**
     * Injected in injectDependencies, which onCreate calls before any other use of the presenter;
     * reading it earlier throws because the property is lateinit.
     */
    @Inject
    lateinit var presenter: ChatPresenter<RecipientView>
    /**
     * Optional conversation ID from the intent. It is passed to every recipient fetch and to
     * addParticipants, and stays null when the intent lacks it.
     */
    private var conversationId: String? = null
    private var disposable: Disposable? = null

    /**
     * Mirrors the adapter's select-all state as reported through onSelectAllChanged and decides
     * the menu title. It is kept apart from isAllSelected, which is what gets sent to the
     * broadcast screen and pushed back into the adapter.
     */
    private var isAllChecked: Boolean = false
    private var appDownloads: AppDownloads? = null

    /**
     * The same key names the conversation ID read from the incoming intent and the one put on the
     * chat window intent in onUserClicked.
     */
    private val PARAM_CONVERSATION_ID = "PARAM_CONVERSATION_ID"
    private val PARAM_IS_ALL_SELECTED = "PARAM_IS_ALL_SELECTED"
    private val PARAM_UNSELECTED_LIST = "PARAM_UNSELECTED_LIST"
    private var recipientAdapter: RecipientAdapter?= null
    /**
     * Filter choices that onFilterLoaded refills and hands to RecipientFilterHelper;
     * applyFilterLists replaces them with the lists it is given.
     */
    private var recipientsList = ArrayList<UserType>()
    private var batchesList = ArrayList<UserType>()
    private var coursesList = ArrayList<UserType>()
    private var appDownloadsList = ArrayList<UserType>()
    /**
     * Chosen filter entries keyed by ID. Only their key sets are used here: they go as ID sets to
     * every fetchRecipients call after the first and, for broadcasts, to CreateBroadcastActivity.
     */
    private var recipientsMap = HashMap<Int, UserType>()
    private var batchesMap = HashMap<Int, UserType>()
    private var coursesMap = HashMap<Int, UserType>()
    private var appDownloadsMap = HashMap<Int, UserType>()
    /**
     * True when the user chose select all outside search mode, or when a broadcast result says so.
     * It makes the broadcast count start from the server's selectedCount instead of the adapter's
     * map.
     */
    private var isAllSelected = false
    private var selectAllMenuItem: MenuItem? = null
    private var searchEditText: EditText? = null
    private var recipientFilterHelper: RecipientFilterHelper? = null
    /**
     * Users preselected through the intent, given to the adapter once in setupRecyclerView.
     */
    private var selectedUsers = ArrayList<ChatUser>()
    /**
     * Becomes true once filters have arrived, so later taps on the filter row open the sheet
     * instead of fetching again.
     */
    private var isFilterApplied = false
    private var isCourseChat = false

    /**
     * Carries trimmed search text from the TextWatcher to the debounced subscription made in
     * onCreate.
     */
    private var subject: PublishSubject<String>? = null
    /**
     * Keeps the one-to-one flow when the intent has no type extra.
     */
    private var recipientType: String = EXTRA_TYPE_START_A_CONVERSATION
    private var groupName: String? = ""
    private var screenTitle: String? = null
    /**
     * Count reported by the last recipient load; -1 until the first one arrives.
     */
    private var selectedCount: Int = -1
    /**
     * Upper limit from the last load; -1 means no limit, and every check here skips the limit in
     * that case.
     */
    private var maxRecipients: Int = -1
    private var attachments: ArrayList<Attachment>? = ArrayList()
    private var message: String? = ""

    /**
     * Closes this screen and reports RESULT_OK with an empty intent when a child screen returns
     * with the result-intent extra.
     */
    override fun finishWithResult() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Restores a selection sent in the intent; onCreate calls it when the broadcast_deeplink extra
     * is present. It needs recipientAdapter, so it runs after setupRecyclerView. When reached from
     * onCreate, isAllSelected is still false, so the adapter is not told that everyone is
     * selected.
     */
    fun handleDeepLink() {
        val selectedList  = ArrayList(intent.getParcelableArrayListExtra<ChatUser>(PARAM_SELECTED_ITEMS))

        if (intent.hasExtra(PARAM_MESSAGE)) {
            message = intent.getStringExtra(PARAM_MESSAGE)
        }
        // Keyed by userId, so a user listed twice keeps only the later entry; for example, entries
        // with IDs 4, 9, 4 leave two keys.
        val selectedItemsMap = HashMap<Int, ChatUser>() // Create an empty map to store unique items
        for (selectedItem in selectedList) {
            selectedItem.userId.apply {
                selectedItemsMap[this] = selectedItem
            }
        }


        // The same map feeds both the participants map used by the next button and the users map
        // counted for broadcasts.
        recipientAdapter?.setSelectedParticipants(selectedItemsMap)
        recipientAdapter?.setSelectedUsers(selectedItemsMap)

        recipientAdapter?.setAllSelected(isAllSelected)
        recipientAdapter?.notifyDataSetChanged()
    }

    /**
     * Wires the filter row and the next button. It must run after setupRecyclerView because the
     * click handler dereferences recipientAdapter with !!.
     */
    fun setupButtons() {
        // The filter row is hidden when the presenter disallows filters or when the screen is a
        // course chat; either condition alone hides it.
        if (!presenter.canShowFilters()) {
            filters_layout.visibility = LinearLayout.GONE
        }
        if (isCourseChat) {
            filters_layout.visibility = LinearLayout.GONE
        }
        // Before filters exist, a tap only requests them; the sheet opens on a later tap, once
        // onFilterLoaded has built the helper.
        filters_layout.setOnClickListener {
            if (!isFilterApplied) {
                presenter.fetchFilters(
                    false,
                    null,
                    null
                )
            } else {
                showFilterSheet()
            }
        }
        // Adding to an existing group finishes on this screen, so its button reads done; every
        // other type moves on to another screen.
        btn_create_batch_announcement.text =
            if (recipientType == EXTRA_TYPE_UPDATE_GROUP_CHAT) getString(R.string.done) else getText(R.string.label_next)
        btn_create_batch_announcement.setOnClickListener {
            // Broadcasts skip this participant check because their count may come from
            // selectedCount rather than from the adapter's participant map; they are checked below
            // instead.
            if (recipientAdapter!!.getSelectedParticipants().size <= 0 && recipientType != EXTRA_TYPE_BROADCAST) {
                Toast.makeText(this, getString(R.string.select_recipients), Toast.LENGTH_LONG)
                        .show()
            } else {
                when {
                    recipientType == EXTRA_TYPE_BROADCAST -> {
                        // Net count: with select all on, it is the server's selectedCount minus
                        // deselected users, e.g. 120 - 5 = 115; otherwise it is picked users minus
                        // deselected, e.g. 8 - 0 = 8. The local below shadows the field, but this
                        // line still reads the field because the local is declared after it.
                        val selectedListSize = if (isAllSelected) selectedCount else recipientAdapter?.getSelectedUsers()?.size ?: 0
                        val deselectedListSize = recipientAdapter?.getDeselectedUsers()?.size ?: 0
                        val selectedCount = selectedListSize - deselectedListSize

                        if (selectedCount <= 0) {
                            Toast.makeText(
                                    this,
                                    getString(R.string.select_recipients),
                                    Toast.LENGTH_LONG
                            ).show()
                        } else {
                            val intent = Intent(this, CreateBroadcastActivity::class.java)
                            val selectedUsersList = arrayListOf<ChatUser>()
                            val deselectedUsersList = arrayListOf<ChatUser>()

                            // With select all on, the selected list is sent empty, and the
                            // receiver works from the all flag, the count and the deselected list.
                            if (!isAllSelected) {
                                if (recipientAdapter?.getSelectedUsers()?.values != null) {
                                    selectedUsersList.addAll(
                                            recipientAdapter?.getSelectedUsers()?.values ?: listOf()
                                    )
                                }
                            }

                            if (recipientAdapter?.getDeselectedUsers()?.values != null) {
                                deselectedUsersList.addAll(
                                        recipientAdapter?.getDeselectedUsers()?.values ?: listOf()
                                )
                            }

                            intent.putExtra(PARAM_SELECTED_LIST, selectedUsersList)
                            intent.putExtra(PARAM_UNSELECTED_LIST, deselectedUsersList)
                            intent.putExtra(PARAM_IS_ALL_SELECTED, isAllSelected)
                            intent.putExtra(PARAM_SELECTED_COUNT, selectedCount)
                            // The key sets of the four filter maps tell the broadcast screen which
                            // filters defined the audience.
                            intent.putExtra(
                                    PARAM_BATCH_IDS,
                                    ArrayList(batchesMap.keys.toList())
                            )
                            intent.putExtra(
                                    PARAM_COURSE_IDS,
                                    ArrayList(coursesMap.keys.toList())
                            )
                            intent.putExtra(
                                    PARAM_USER_IDS,
                                    ArrayList(recipientsMap.keys.toList())
                            )
                            intent.putExtra(
                                PARAM_APPDOWNLOADS_IDS,
                                ArrayList(appDownloadsMap.keys.toList())
                            )
                            intent.putExtra(PARAM_MESSAGE, message)
                            intent.putExtra(PARAM_ATTACHMENT, attachments)
                            startActivityForResult(intent, REQUEST_CODE)
                        }
                    }
                    recipientType == EXTRA_TYPE_START_GROUP_CHAT -> {
                        presenter.apply {
                            // When the presenter requires a minimum, fewer than two picked
                            // participants stop here with a toast.
                            if (requiresMinParticipants() && (recipientAdapter?.getSelectedParticipants()?.size ?: 0) < 2) {
                                showToast(getString(R.string.we_need_atleast_3_participants_in_gp))
                                return@setOnClickListener
                            }
                        }
                        // Example: with maxRecipients at 50 and 51 picked, the limit toast shows
                        // and the screen stays; -1 skips the check.
                        if (maxRecipients != -1) {
                            if ((recipientAdapter?.getSelectedParticipants()?.size ?: 0) > maxRecipients) {
                                showToast(getString(R.string.max_recipientAllowed_participants_in_gp, maxRecipients))
                                return@setOnClickListener
                            }
                        }
                        val intent = Intent(this, CreateGroupActivity::class.java)
                        intent.putExtra(
                                PARAM_UI_TYPE,
                                UI_TYPE_CREATE
                        )
                        intent.putExtra(
                                PARAM_PARTICIPANT_LIST,
                                recipientAdapter?.getSelectedParticipants()
                        )
                        intent.putExtra(PARAM_GROUP_NAME, groupName)
                        startActivityForResult(
                                intent,
                                REQUEST_CODE_CREATE_GROUP
                        )
                    }
                    // Adds the picked participants to the existing conversation straight away; no
                    // screen is opened from here.
                    recipientType == EXTRA_TYPE_UPDATE_GROUP_CHAT -> {
                        presenter.addParticipants(
                                conversationId,
                                recipientAdapter?.getSelectedParticipants(),
                                AppConstants.YesNo.YES.value
                        )
                    }
                }
            }
        }
    }

    /**
     * Presenter callback for each page of recipients. It stores the count and limit, refreshes the
     * header for the current type, drops users already added, and appends or replaces rows. It
     * then toggles the empty state and the done bar. The select-all reset runs only when clearList
     * is false and isReload is true.
     */
    override fun onRecipientsLoaded(clearList: Boolean, users: ArrayList<ChatUser>, selectedCount: Int, maxRecipients: Int, isReload : Boolean) {
        this.selectedCount = selectedCount
        this.maxRecipients = maxRecipients
        // The adapter is in search mode whenever the box holds non-blank text.
        recipientAdapter?.setSearchMode(!searchEditText?.text.toString().trim().isEmpty())
        // Runs while the done bar is hidden, that is, on the first load or after an empty load hid
        // it. With a limit of 50, the headers read the 50 limit and 0 of 50 selected.
        if (ll_btn_done.visibility == View.GONE && !recipientType.equals(EXTRA_TYPE_START_A_CONVERSATION, ignoreCase = true)) {
            ll_btn_done.visibility = View.VISIBLE
            when {
                maxRecipients != -1 -> {
                    tvHeaderTitle.visibility = View.VISIBLE
                    tvHeaderTitle.text = getString(R.string.max_recipientAllowed_participants_in_gp, maxRecipients)
                    tv_header.text = String.format(Locale.getDefault(), getString(R.string.selected_size_recipientAllowed), 0, maxRecipients)
                }
                else -> {
                    tvHeaderTitle.visibility = View.GONE
                }
            }
        } else if (recipientType == EXTRA_TYPE_START_A_CONVERSATION) {
            // For one-to-one chats the header shows the total user count, plus the limit when one
            // is set (for example 30 and 50); nothing changes while selectedCount is -1.
            if (selectedCount != -1) {
                tv_header.visibility = View.VISIBLE
                when {
                    maxRecipients != -1 -> {
                        tv_header.text = String.format(Locale.getDefault(), tv_header.context.getString(R.string.users_size_recipientAllowed), selectedCount, maxRecipients)
                    }
                    else -> {
                        tvHeaderTitle.visibility = View.GONE
                        tv_header.text = String.format(Locale.getDefault(), tv_header.context.getString(R.string.users_size), selectedCount)
                    }
                }
            }
        }

        // Keep only the users that are not already added
        val uniqueArrayList = ArrayList<ChatUser>()

        // Iterate over the original ArrayList
        for (item in users) {
            // Users flagged isAdded are left out, so members already in the conversation never
            // show up as choices.
            if (!item.isAdded) {
                uniqueArrayList.add(item)
            }
        }

        recipientAdapter?.addUsers(clearList, uniqueArrayList)
        // The elvis operator binds tighter than the comparison, so a missing adapter counts as
        // zero rows and shows the empty view.
        setEmptyState(recipientAdapter?.itemCount ?: 0 <= 0)
        // An empty list also hides the done bar, so the next non-empty load runs the first-reveal
        // branch again and rebuilds the header.
        if (recipientAdapter?.itemCount == 0) {
            ll_btn_done.visibility = View.GONE
        }
        // For broadcasts these loads replace the header with the total user count, overwriting the
        // selected-count text set by onSelectionChanged.
        if (!clearList) {
            if (recipientType.equals(EXTRA_TYPE_BROADCAST, ignoreCase = true)) {
                tv_header.text = String.format(Locale.getDefault(), getString(R.string.users_size), selectedCount)
            }
            recipientAdapter?.onListRefreshed()
            // A reload drops every selection and the select-all state, then rebuilds the menu so
            // its title returns to select all.
            if (isReload) {
                recipientAdapter?.resetSelection()
                isAllChecked = false
                isAllSelected = isAllChecked
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Does nothing until onFilterLoaded has created the helper.
     */
    fun showFilterSheet() {
        recipientFilterHelper?.show(supportFragmentManager, "FILTER_BOTTOM_SHEET")
    }

    /**
     * The menu title follows isAllChecked, not the argument; the argument only drives the
     * adapter's selectAll.
     */
    fun updateSelectAllTitle(isChecked: Boolean) {
        if (isAllChecked) {
            toolbar.menu.findItem(R.id.option_1).title = getString(R.string.unselect_all_caps)
        } else {
            toolbar.menu.findItem(R.id.option_1).title = getString(R.string.select_all_caps)
        }
        recipientAdapter?.selectAll(isChecked)
    }


    fun setupRecyclerView() {
        // The second argument is true for every type except the one-to-one flow.
        recipientAdapter = RecipientAdapter(this, !recipientType.equals(EXTRA_TYPE_START_A_CONVERSATION, ignoreCase = true), recipientType)
        recipientAdapter?.addPreselectedUsers(selectedUsers)

        recipientAdapter?.setListener(object : RecipientAdapter.RecipientClickListener {
            // Keeps the header in step with the picked count for multi-select types, e.g. 3 of 50
            // with a limit, or just 3 without one.
            override fun onSelectionChanged(selectCount: Int) {
                if (recipientType != EXTRA_TYPE_START_A_CONVERSATION) {
                    when {
                        maxRecipients != -1 -> {
                            tv_header.text = String.format(Locale.getDefault(), getString(R.string.selected_size_recipientAllowed), selectCount, maxRecipients)
                        }
                        else -> {
                            tv_header.text = String.format(Locale.getDefault(), getString(R.string.selected_size), selectCount)
                        }
                    }
                }
            }

            // Records the adapter's select-all state and rebuilds the menu, so onCreateOptionsMenu
            // picks the matching title.
            override fun onSelectAllChanged(selectAll: Boolean) {
                isAllChecked = selectAll
                invalidateOptionsMenu()
            }

            // Opening the chat needs both storage and camera permission. With both granted, it
            // builds a participant from the user, opens the chat window with the user's
            // conversation ID and closes this screen.
            override fun onUserClicked(user: ChatUser) {
                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
                    val participant = DbParticipant()
                    participant.name = user.name
                    participant.userId = user.userId
                    participant.imageUrl = user.imageUrl

                    val chatWindowIntent = Intent(this@SelectRecipientActivity, ChatWindowActivity::class.java)
                    chatWindowIntent.putExtra(PARAM_PARTICIPANT, participant)
                    chatWindowIntent.putExtra(PARAM_CONVERSATION_ID, user.conversationId)
                    startActivity(chatWindowIntent)
                    finish()
                } else {
                    // Without both permissions it only requests them; the click is not repeated
                    // here, so the user taps again after granting.
                    val permissions  = presenter.getPermissionRequests(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    requestPermissionsWithCode(REQUEST_ALL_PERMISSIONS, *permissions)
                }
            }
        })

        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.adapter = recipientAdapter

        rv_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

                val itemCount = recyclerView.adapter?.itemCount ?: 0
                // A next page is fetched when the last row is visible, no load is running and the
                // presenter reports more pages; with 20 rows, last visible position 19 triggers
                // it. The isLoading check keeps repeated scroll events from sending duplicate
                // requests.
                if ((recyclerView.adapter != null) && (lastVisiblePosition + 1 == itemCount)) {
                    if (!presenter.isLoading()) {
                        if (presenter.hasMorePages()) {

                            // false appends to the current rows; the trimmed search text and the
                            // four filter ID sets keep the new page consistent with the current
                            // query.
                            presenter.fetchRecipients(
                                conversationId,
                                false,
                                searchEditText?.text.toString().trim(),
                                HashSet(batchesMap.keys),
                                HashSet(coursesMap.keys),
                                HashSet(appDownloadsMap.keys),
                                HashSet(recipientsMap.keys)
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Takes the given filter lists and maps as the screen's own, then reloads recipients from the
     * first page. The lists are cast to ArrayList, so callers must pass ArrayList instances or the
     * cast throws.
     */
    fun applyFilterLists(
        recipientsList: List<UserType>,
        batchesList: List<UserType>,
        coursesList: List<UserType>,
        appDownloadsList: List<UserType>,
        recipientsHash: HashMap<Int, UserType>,
        batchesHash: HashMap<Int, UserType>,
        coursesHash: HashMap<Int, UserType>,
        appDownloadsHash: HashMap<Int, UserType>
    ) {
        this.recipientsList = recipientsList as ArrayList<UserType>
        this.batchesList = batchesList as ArrayList<UserType>
        this.coursesList = coursesList as ArrayList<UserType>
        this.recipientsMap = recipientsHash
        this.batchesMap = batchesHash
        this.coursesMap = coursesHash
        this.appDownloadsList = appDownloadsList as ArrayList<UserType>
        this.appDownloadsMap = appDownloadsHash

        // Starts over with clearList true and a trailing true that the other calls leave out;
        // unlike the scroll and search calls, the search text here is not trimmed.
        presenter.fetchRecipients(
            conversationId,
            true,
            searchEditText?.text.toString(),
            HashSet(batchesHash.keys),
            HashSet(coursesHash.keys),
            HashSet(appDownloadsHash.keys),
            HashSet(recipientsHash.keys),
            true
        )


    }

    /**
     * Each edit emits the trimmed text into subject; the fetch itself happens in the subscription
     * that onCreate sets up.
     */
    fun setupSearch() {
        searchEditText = findViewById(co.valmera.app.R.id.et_search)
        searchEditText?.hint = getString(R.string.search_by_name_or_number)

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                subject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Must run before anything touches presenter; attachView gives the presenter this screen to
     * call back through onRecipientsLoaded and onFilterLoaded.
     */
    fun injectDependencies() {
        (getActivityComponent())?.inject(this)
        presenter.attachView(this)
    }

    fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // By this point onCreate has already set screenTitle from the recipient type.
            title = screenTitle
        }
    }

    fun setEmptyState(isEmptyList: Boolean) {
        if (isEmptyList) {
            ll_no_chat.visibility = View.VISIBLE
        } else {
            ll_no_chat.visibility = View.GONE
        }
    }

    /**
     * Setup order matters. Dependencies come first, then intent extras, then the recipient type
     * decides the header and title. After that come the views, the search pipeline, the filter
     * request and the first page, with the deep-link selection last, once the adapter exists.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multiple_selection)
        injectDependencies()
        // Each extra is read only if present, so missing ones keep the field defaults.
        if (intent.hasExtra(PARAM_SELECTED_ITEMS)) {
            selectedUsers = ArrayList(intent.getParcelableArrayListExtra<ChatUser>(PARAM_SELECTED_ITEMS))
        }
        if (intent.hasExtra(PARAM_MESSAGE)) {
            message = intent.getStringExtra(PARAM_MESSAGE)
        }
        if (intent.hasExtra(PARAM_ATTACHMENT)) {
            attachments = intent.getParcelableArrayListExtra(PARAM_ATTACHMENT)
        }
        if (intent.hasExtra(PARAM_CONVERSATION_ID)) {
            conversationId = intent.getStringExtra(PARAM_CONVERSATION_ID)
        }
        if (intent.hasExtra(EXTRA_TITLE)) {
            screenTitle = intent.getStringExtra(EXTRA_TITLE)
        }
        if (intent.hasExtra(EXTRA_TYPE)) {
            recipientType = intent.getStringExtra(EXTRA_TYPE).orEmpty()
        }
        if (intent.hasExtra(EXTRA_IS_COURSE_CHAT)) {
            isCourseChat = intent.getBooleanExtra(EXTRA_IS_COURSE_CHAT, false)
        }

        // Multi-select types show the selected counter from the start.
        if (recipientType != EXTRA_TYPE_START_A_CONVERSATION) {
            tv_header.visibility = View.VISIBLE
            tv_header.text = String.format(Locale.getDefault(), getString(R.string.selected_zero_caps))
        }

        // The title is picked from the recipient type; unknown types fall back to the plural
        // title.
        screenTitle = when (recipientType) {
            EXTRA_TYPE_BROADCAST -> getString(R.string.select_recipients)
            EXTRA_TYPE_START_GROUP_CHAT -> getString(R.string.add_participants)
            EXTRA_TYPE_UPDATE_GROUP_CHAT -> getString(R.string.add_participants)
            EXTRA_TYPE_START_A_CONVERSATION -> getString(R.string.select_recipient)
            else -> getString(R.string.select_recipients)
        }

        setupToolbar()
        // Created before setupSearch so the text watcher has a subject to push into.
        subject = PublishSubject.create()
        setEmptyState(false)
        // setupRecyclerView creates the adapter that setupButtons and later callbacks rely on, so
        // it comes first.
        setupRecyclerView()
        setupSearch()
        setupButtons()
        disposable = subject?.run {
            // Waits until typing pauses for 750 ms and sends only the last text, so typing a, an,
            // ana quickly makes one fetch for ana. Each search restarts from the first page with
            // the current filter IDs. An error is printed and ends the subscription.
            debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ text ->
                    presenter.fetchRecipients(
                        conversationId,
                        true,
                        text,
                        HashSet(batchesMap.keys),
                        HashSet(coursesMap.keys),
                        HashSet(appDownloadsMap.keys),
                        HashSet(recipientsMap.keys)
                    )
                }, { it.printStackTrace() })
        }

        // isFilterApplied is still false here, so filters are requested on every create.
        if (!isFilterApplied) {
            presenter.fetchFilters(
                false,
                null,
                null
            )
        }

        // The first page goes out with empty filter sets, since no filter has been chosen yet.
        presenter.fetchRecipients(
            conversationId,
            true,
            searchEditText?.text.toString(),
            HashSet(),
            HashSet(),
            HashSet(),
            HashSet()
        )
        // Runs last, so the adapter exists and the default selection is already in place.
        if (intent.hasExtra("broadcast_deeplink")){
            handleDeepLink()
        }
    }

    /**
     * Called again after each invalidateOptionsMenu, so the select-all title tracks isAllChecked.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)

        selectAllMenuItem = menu.findItem(R.id.option_1)
        if (isAllChecked) {
            selectAllMenuItem?.title = getString(R.string.unselect_all_caps)
        } else {
            selectAllMenuItem?.title = getString(R.string.select_all_caps)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject ends the search stream; the subscription is then disposed so no
        // queued search reaches a destroyed screen.
        subject?.onComplete()
        if (disposable != null && !disposable!!.isDisposed) {
            disposable?.dispose()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }

            // option_1 is the select-all toggle, which onPrepareOptionsMenu shows only for
            // broadcasts.
            R.id.option_1 -> {
                toggleSelectAll()
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * In search mode only the visible matches are toggled, and isAllSelected is left alone, so a
     * broadcast is not treated as all users. Otherwise isAllSelected flips against isAllChecked,
     * and the title and adapter follow.
     */
    fun toggleSelectAll() {
        val isSearchMode = recipientAdapter?.isSearchMode() ?: false
        if (isSearchMode) {
            recipientAdapter?.selectAll(!isAllChecked)
        } else {
            isAllSelected = !isAllChecked
            updateSelectAllTitle(isAllSelected)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val option1Item = menu?.findItem(R.id.option_1)
        // The select-all item is hidden for every type except broadcast.
        option1Item?.isVisible = recipientType.equals(EXTRA_TYPE_BROADCAST, ignoreCase = true)
        return true
    }

    /**
     * Presenter callback with filter data. It refills the filter lists, keeps appDownloads, and
     * builds a new RecipientFilterHelper over the lists and the current map instances each time
     * filters arrive.
     */
    override fun onFilterLoaded(reset: Boolean, data: FiltersData) {
        isFilterApplied = true

        // The lists already held are refilled in place, not swapped in.
        data.data.userType?.userTypeList?.let {
            recipientsList.clear()
            recipientsList.addAll(it)
        }

        data.data.batchData?.batchesList?.let {
            batchesList.clear()
            batchesList.addAll(it)
        }

        data.data.courseData?.coursesList?.let {
            coursesList.clear()
            coursesList.addAll(it)
        }
        // Assigned even when null, so missing app-download data clears whatever was held before.
        appDownloads = data.data.appDownloads

        recipientFilterHelper = RecipientFilterHelper(
            recipientsList,
            batchesList,
            coursesList,
            appDownloads,
            recipientsMap,
            batchesMap,
            coursesMap,
            appDownloadsMap
        )
    }

        /**
         * Handles results from the group screen (code 100) and the broadcast screen (code 101),
         * then forwards the result to the filter helper.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == REQUEST_CODE_CREATE_GROUP) {
                if (resultCode == RESULT_OK && data != null) {
                    // With a selection extra, the group screen came back for editing, so its
                    // participant map and group name are restored. With only the result-intent
                    // extra, the group was made and this screen closes too.
                    if (data.hasExtra(PARAM_SELECTED_ITEMS)) {
                        if (recipientAdapter != null) {
                            recipientAdapter?.setSelectedParticipants(data.getSerializableExtra(PARAM_SELECTED_ITEMS) as HashMap<Int, ChatUser>)
                        }
                        if (data.hasExtra(PARAM_GROUP_NAME)) {
                            groupName = data.getStringExtra(PARAM_GROUP_NAME)
                        }
                        recipientAdapter?.notifyDataSetChanged()
                    } else if (data.hasExtra(PARAM_INTENT)) {
                        finishWithResult()
                    }
                }
            } else if (requestCode == REQUEST_CODE) {
                if (resultCode == RESULT_OK && data != null) {
                    // The broadcast screen came back with its selection, flags, message and
                    // attachments; these are restored so a second pass starts where the user left
                    // off.
                    if (data.hasExtra(PARAM_SELECTED_ITEMS)) {
                        // Initialize maps to store ChatUser objects by their user ID
                        val selectedItemsMap = HashMap<Int, ChatUser>()
                        val unselectItemsMap = HashMap<Int, ChatUser>()

// Retrieve selected items as ArrayList<ChatUser>
                        val selectedItems = data.getStringArrayListExtra(PARAM_SELECTED_ITEMS) as ArrayList<ChatUser>

// Retrieve unselected items as ArrayList<ChatUser>
                        val deSelectedItems = data.getStringArrayListExtra(PARAM_UNSELECTED_ITEMS) as ArrayList<ChatUser>

                        val unSelectedItems = deSelectedItems



                        // A missing flag counts as not all selected.
                        isAllSelected = data.getBooleanExtra(PARAM_IS_ALL_SELECTED, false)
                        if (data.hasExtra(PARAM_MESSAGE)) {
                            message = data.getStringExtra(PARAM_MESSAGE)
                        }
                        if (data.hasExtra(PARAM_ATTACHMENT)) {
                            attachments = data.getParcelableArrayListExtra(PARAM_ATTACHMENT)
                        }
                        // Both maps are keyed by userId, so a repeated user collapses to one
                        // entry.
                        for (selectedItem in selectedItems) {
                            selectedItem.userId.apply {
                                selectedItemsMap[this] = selectedItem
                            }
                        }
                        for (selectedItem in unSelectedItems) {
                            selectedItem.userId.apply {
                                unselectItemsMap[this] = selectedItem
                            }
                        }




                        // The selected map feeds both the participant and user maps, and the
                        // deselected map is restored separately so the net broadcast count stays
                        // correct.
                        recipientAdapter?.setSelectedParticipants(selectedItemsMap)
                        recipientAdapter?.setSelectedUsers(selectedItemsMap)
                        recipientAdapter?.setDeselectedUsers(unselectItemsMap)

                        recipientAdapter?.setAllSelected(isAllSelected)
                        recipientAdapter?.notifyDataSetChanged()
                    } else if (data.hasExtra(PARAM_INTENT)) {
                        finishWithResult()
                    }
                }
            }
            // Forwarded for every request code, including the ones handled above.
            recipientFilterHelper?.onActivityResult(requestCode, resultCode, data)
        }

        /**
         * Intent keys and request codes shared with the screens this one talks to; the sending and
         * receiving screens must use the same strings.
         */
        companion object {


            private val PARAM_SELECTED_ITEMS = "extra_selected_items"
            private val PARAM_UNSELECTED_ITEMS = "extra_unselected_items"
            private val PARAM_SELECTED_LIST = "PARAM_SELECTED_LIST"
            private val PARAM_BATCH_IDS = "PARAM_BATCH_IDS"
            private val PARAM_COURSE_IDS = "PARAM_COURSE_IDS"
            private val PARAM_USER_IDS = "PARAM_USER_IDS"
            private val PARAM_APPDOWNLOADS_IDS = "PARAM_APPDOWNLOADS_IDS"
            private val PARAM_MESSAGE: String = "extra_message"
            private val PARAM_ATTACHMENT: String = "extra_attachment"
            private val PARAM_SELECTED_COUNT = "PARAM_SELECTED_COUNT"
            private val PARAM_PARTICIPANT = "Participant_Parcel"
            private val PARAM_INTENT = "extra_result_intent"
            private val PARAM_UI_TYPE = "PARAM_UI_TYPE"
            private val PARAM_PARTICIPANT_LIST = "PARAM_PARTICIPANT_LIST"
            private val PARAM_GROUP_NAME = "PARAM_GROUP_NAME"
            private val UI_TYPE_CREATE = 1
            /**
             * Distinct codes let onActivityResult tell the group screen's result from the
             * broadcast screen's.
             */
            private val REQUEST_CODE_CREATE_GROUP = 100
            private val REQUEST_CODE = 101
            private val REQUEST_ALL_PERMISSIONS = 1
            private val EXTRA_TITLE = "extra_title"
            private val EXTRA_TYPE = "extra_type"
            private val EXTRA_IS_COURSE_CHAT = "extra_is_course_chat"
            /**
             * Recipient type values. They are compared exactly in some places and ignoring case in
             * others, so callers should send them in this exact case.
             */
            private val EXTRA_TYPE_BROADCAST = "broadcast"
            private val EXTRA_TYPE_START_GROUP_CHAT = "start_group_chat"
            private val EXTRA_TYPE_UPDATE_GROUP_CHAT = "update_group_chat"
            private val EXTRA_TYPE_START_A_CONVERSATION = "start_a_conversation"


        }
    }
