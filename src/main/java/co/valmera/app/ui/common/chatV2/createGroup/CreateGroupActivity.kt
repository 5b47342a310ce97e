/*
 * Shows a group chat's participants and, depending on the integer ui type in the launching intent,
 * lets the user name a new group, rename an existing one, search and page through members, add
 * members through SelectRecipientActivity, and remove members or toggle their reply permission
 * from a bottom sheet. onCreate injects the presenter first, then setupViews reads the intent
 * extras and builds the bottom sheet, adapter, listeners and search pipeline, and only then is the
 * toolbar set. All server work goes through the presenter, which reports back through the
 * ParticipantsView callbacks such as onParticipantsLoaded, onParticipantsUpdated and
 * onGroupNameUpdated. The fields uiType, conversationId, isAdmin, editState and selectedUser are
 * filled from the intent or from user taps and steer every listener.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.di.component.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.utils.onClick
import co.valmera.app.utils.AppConstants.YesNo
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.events.ConversationEvent
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_create_group.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Serves as both the adapter's listener for participant taps and the presenter's view, so row
 * clicks and server results both arrive as calls on this activity.
 */
class CreateGroupActivity : BaseActivity(), ParticipantsAdapter.ParticipantsAdapterListener, ParticipantsView {
    /**
     * Set true only in onGroupNameUpdated; onBackPressed then returns RESULT_OK with the
     * EXT_TO_UPDATE_CONVERSTAION flag instead of a plain back.
     */
    var nameUpdated: Boolean = false
    private var searchEditText: EditText? = null
    /**
     * Receives each trimmed search string from the text watcher and feeds the debounced pipeline
     * built in setupViews; it is completed in onDestroy.
     */
    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    /**
     * Holds the search subscription so onDestroy can dispose it and stop fetches after the screen
     * is gone.
     */
    private var searchDisposable: Disposable? = null
    /**
     * Parcelled from PARAM_CONVERSATION when present; its permissions, not the intent flags, gate
     * the generic remove action and the reply toggle.
     */
    var conversation: Conversation? = null

    // 0-view 1-edit
    private var editState = 0
    /**
     * Compared against YesNo.YES.value; read from PARAM_IS_ADMIN and used for uiType 8 edit and
     * add rights and passed to the adapter.
     */
    private var isAdmin = YesNo.NO.value
    /**
     * Read from PARAM_CAN_ADD_MEMBERS; it only decides whether the add row is shown for uiType 5.
     */
    var canAddMembers = YesNo.NO.value
    /**
     * Read from PARAM_CAN_DELETE_MEMBERS; it only gates the remove_faculty option for uiType 5.
     */
    private var canDeleteMembers = YesNo.NO.value

    @Inject
    lateinit var presenter: ChatGroupPresenter<ParticipantsView>
    /**
     * Filled only for uiType 1 from PARAM_PARTICIPANT_LIST; its keys become the member ids sent to
     * createGroup and the whole map is returned to the caller on back or add.
     */
    var selectedParticipantsMap = HashMap<Int, co.valmera.app.data.model.chatV2.ChatUser>()
    private var participantsAdapter: ParticipantsAdapter? = null
    /**
     * The same list instance is handed to the adapter, so adding to it and calling
     * notifyDataSetChanged updates the rows without a new adapter.
     */
    private val selectedParticipants = ArrayList<ChatUser>()
    /**
     * Set by onParticipantSelected just before the bottom sheet is shown; the show listener and
     * confirm dialogs read it at that time to choose options and target the user.
     */
    var selectedUser: ChatUser? = null
    /**
     * Created once in setupBottomSheet, which only runs when the intent carries PARAM_UI_TYPE;
     * otherwise taps on participants show nothing.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Shown in tv_title_name and passed as extra_title to SelectRecipientActivity; for uiType 1 it
     * is replaced by the new-group label.
     */
    private var title: String = ""
    /**
     * Stays -1 until read from the intent; setupViews and the listeners handle the values 1, 2, 3,
     * 5 and 8.
     */
    var uiType = -1

    var conversationId: String? = null

    /**
     * Routing the toolbar up arrow to onBackPressed gives it the same result handling as the
     * hardware back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The presenter must be injected and attached before setupViews, because setupViews may
     * already call fetchParticipants.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)

        setupPresenter()
        setupViews()
        setupToolbar()
    }

    /**
     * Completing the search stream and disposing its subscription stops a pending debounced query
     * from reaching the presenter after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchSubject?.onComplete()
        searchDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Injection fills the lateinit presenter; onAttach hands this activity over as the view that
     * receives results.
     */
    fun setupPresenter() {
        val activityComponent: ActivityComponent? = getActivityComponent()
        activityComponent!!.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Passes the filtered list and the clearPrevious flag to the adapter, builds the header title
     * from totalCount and then toggles the empty view from the adapter's item count.
     */
    override fun onParticipantsLoaded(data: ParticipantsResponseModel, clearPrevious: Boolean, filteredParticipantsList: ArrayList<ChatUser>) {
        presenter.setLoading(false)

        val conversationResponseModel = data.participantsResponse
        if (conversationResponseModel?.participantList != null) {
            ll_data.visibility = View.VISIBLE
            ll_no_data.visibility = View.GONE

            participantsAdapter?.updateParticipants(filteredParticipantsList, clearPrevious)
            var title = StringBuilder()
            // totalCount of -1 or 0 gives the plain participants label; a totalCount of 12 gives
            // the label followed by " (12)".
            if (conversationResponseModel.totalCount == -1 || conversationResponseModel.totalCount == 0) {
                title.append(applicationContext.getString(R.string.label_participants))
            } else {
                title.append(applicationContext.getString(R.string.label_participants))
                title.append(" (")
                title.append(conversationResponseModel.totalCount)
                title.append(")")
            }
            // Only uiTypes 2, 3 and 8 show the count in tv_participants_group; uiType 5 keeps its
            // existing header text.
            if (uiType == 2 || uiType == 3 || uiType == 8) {
                tv_participants_group.text = title
            }
        }
        // Runs even when participantList is null, so an adapter left empty still shows the no-data
        // view.
        participantsAdapter?.itemCount?.let { itemCount ->
            if (itemCount <= 0) {
                ll_no_data.visibility = View.VISIBLE
            } else {
                ll_no_data.visibility = View.GONE
            }
        }
    }

    /**
     * After a member change, reloads from the first page with the current search text so the list
     * matches the server and keeps the active filter.
     */
    override fun onParticipantsUpdated() {
        conversationId?.let { presenter.fetchParticipants(true, it, searchEditText?.text.toString()) }
    }

    /**
     * Inside apply the receiver is et_grp_name, so isEnabled disables the name field; editState
     * goes back to 0 so the next edit tap enables it again.
     */
    override fun onGroupNameUpdated(name: String) {
        et_grp_name.apply {
            setText(name)
            tv_title_name.text = name
            editState = 0
            isEnabled = false
        }
        nameUpdated = true
        showSuccess(getString(R.string.gp_name_updated_successfully))
    }

    /**
     * Broadcasts a ConversationEvent on the application's RxBus, then finishes with RESULT_OK and
     * extra_result_intent set to 1 so the caller can react.
     */
    override fun onConversationDeleted(conversationId: String) {
        (application as ValmeraApplication).getRxBus().send(ConversationEvent(conversationId))
        Intent().let {
            it.putExtra("extra_result_intent", 1)
            setResult(RESULT_OK, it)
            finish()
        }
    }

    /**
     * The sheet is built once, but its options are recomputed in the show listener on every show,
     * since selectedUser changes between taps; tv_option_2 is the remove action and tv_option_1
     * the reply toggle.
     */
    fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        val dialogView = this.layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)
        val tvPrimaryOption: TextView = dialogView.findViewById(R.id.tv_option_2)
        val tvToggleReply = dialogView.findViewById<TextView>(R.id.tv_option_1)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }
        bottomSheetDialog?.apply {
            // If no user is selected when the sheet appears, it is dismissed at once.
            setOnShowListener { dialog ->
                selectedUser.let { user ->
                    if (user != null) {
                        // The remove_faculty option appears only for uiType 5 when the intent
                        // allowed deleting members and the tapped user has userType 3.
                        if (uiType == 5 && canDeleteMembers == YesNo.YES.value && (user != null && user.userType == 3)) {
                            tvPrimaryOption.apply {
                                visibility = View.VISIBLE
                                text = context.getString(R.string.remove_faculty)
                                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_cross_seconday, 0, 0, 0)
                                setOnClickListener {
                                    val title = context.getString(R.string.remove_confirmation)
                                    val message = context.getString(R.string.are_you_sure_wanna_remove_faculty_from_gp)
                                    val positiveBtnText = context.getString(R.string.delete_caps)

                                    val confirmDeleteDialogListener = object : ConfirmDialog.ConfirmDialogListener {
                                        override fun onPositiveClick(requestCode: Int) {
                                            // selectedUser is read when the confirm button is
                                            // pressed, not when the dialog was built, so it
                                            // targets whoever was last tapped.
                                            selectedUser?.let { selectedUser ->
                                                val userId = selectedUser.userId
                                                val conversationId = conversationId
                                                if (conversationId != null) {
                                                    presenter.removeParticipant(conversationId, userId)
                                                }
                                            }
                                        }

                                        override fun onNegativeClick(requestCode: Int) {
                                        }
                                    }

                                    // The bottom sheet is dismissed right after the confirm dialog
                                    // appears; selectedUser is left set, so the dialog's positive
                                    // button still finds the user.
                                    ConfirmDialog(this@CreateGroupActivity, 3, R.drawable.ic_delete_dialog, title, message, positiveBtnText, confirmDeleteDialogListener, false, "").show()
                                    bottomSheetDialog?.dismiss()
                                }
                            }
                        } else if (uiType != 3 && uiType != 5) {
                            // Reached for any uiType other than 3 and 5; for example uiType 5 with
                            // a user whose userType is not 3 falls through to the branch that
                            // hides the option.
                            tvPrimaryOption.apply {
                                visibility = View.VISIBLE
                                text = context.getString(R.string.label_remove_participants)
                                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_cross_seconday, 0, 0, 0)
                                setOnClickListener {
                                    val title = context.getString(R.string.remove_confirmation)
                                    val message = context.getString(R.string.are_you_sure_wanna_remove_participant_from_gp)

                                    val confirmDeleteDialogListener = object : ConfirmDialog.ConfirmDialogListener {
                                        override fun onPositiveClick(requestCode: Int) {
                                            // Removal is attempted only for uiType 2, or uiType 8
                                            // when the intent marked the user admin; for other
                                            // types a confirm does nothing. The conversation's own
                                            // canDeleteMembers permission must also be YES,
                                            // otherwise an error is shown.
                                            if (uiType == 2 || (isAdmin == YesNo.YES.value && uiType == 8)) {
                                                val permissions = conversation?.permissions
                                                val canDeleteMember = permissions != null && permissions.canDeleteMembers == YesNo.YES.value
                                                if (canDeleteMember) {
                                                    selectedUser?.let { selectedUser ->
                                                        val userId = selectedUser.userId
                                                        val conversationId = conversationId
                                                        if (conversationId != null) {
                                                            presenter.removeParticipant(conversationId, userId)
                                                        }
                                                    }
                                                } else {
                                                    showError(context.getString(R.string.you_dont_have_required_permission))
                                                }
                                            }
                                        }

                                        override fun onNegativeClick(requestCode: Int) {
                                        }
                                    }

                                    ConfirmDialog(this@CreateGroupActivity, 3, R.drawable.ic_delete_dialog, title, message, "DELETE", confirmDeleteDialogListener, false, "").show()
                                    bottomSheetDialog?.dismiss()
                                }
                            }
                        } else {
                            // For example uiType 3 always hides the remove option.
                            tvPrimaryOption.visibility = View.GONE
                        }

                        // The reply toggle is always shown for a selected user, whatever the ui
                        // type.
                        tvToggleReply.apply {
                            visibility = View.VISIBLE
                            // A canReply of -1 leaves the text and icon unchanged. A value of 1
                            // shows turn-off; any other value, including missing permissions,
                            // shows turn-on.
                            if (!(selectedUser?.permissions?.canReply == -1)) {
                                if (selectedUser?.permissions?.canReply == 1) { // can reply
                                    text = context?.getString(R.string.label_turn_off_reply)
                                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0)
                                } else {
                                    text = context?.getString(R.string.label_turn_on_reply)
                                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_on_replies, 0, 0, 0)
                                }
                            }
                            setOnClickListener {
                                // This local isAdmin shadows the field and comes from the
                                // conversation's canTurnOffReply permission, not from the intent.
                                val isAdmin = conversation?.permissions?.canTurnOffReply == YesNo.YES.value
                                if (isAdmin) {
                                    selectedUser?.let { selectedUser ->
                                        val userId = selectedUser.userId
                                        val conversationId = conversationId

                                        if (conversationId != null) {
                                            // Sends the flipped value: a current canReply of 1
                                            // sends 0, anything else sends 1.
                                            presenter.updateReplyPermission(conversationId, userId, if (selectedUser.permissions?.canReply == 1) 0 else 1)
                                        }
                                    }
                                } else {
                                    showError(getString(R.string.you_dont_have_required_permission))
                                }
                                // The sheet closes whether or not the user had permission.
                                bottomSheetDialog?.dismiss()
                            }
                        }
                    } else {
                        bottomSheetDialog?.dismiss()
                    }
                }
            }

        }

        // The content view is set after the show listener, which is fine because the listener only
        // runs when the dialog is shown.
        bottomSheetDialog?.setContentView(dialogView)
        tvCancel.setOnClickListener { bottomSheetDialog?.dismiss() }
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Reads all intent extras first, then configures views per uiType; calling finish() here does
     * not end the method, so the remaining setup still runs with uiType -1 and no bottom sheet.
     */
    fun setupViews() {
        if (intent?.hasExtra("PARAM_UI_TYPE") == true) {
            uiType = intent?.getIntExtra("PARAM_UI_TYPE", -1) ?: -1
            conversationId = intent?.getStringExtra("PARAM_CONVERSATION_ID")
            isAdmin = intent?.getIntExtra("PARAM_IS_ADMIN", YesNo.NO.value) ?: YesNo.NO.value
            canAddMembers = intent?.getIntExtra("PARAM_CAN_ADD_MEMBERS", YesNo.NO.value) ?: YesNo.NO.value
            canDeleteMembers = intent?.getIntExtra("PARAM_CAN_DELETE_MEMBERS", YesNo.NO.value) ?: YesNo.NO.value
            if (intent?.hasExtra("PARAM_CONVERSATION") == true) {
                conversation = intent?.getParcelableExtra("PARAM_CONVERSATION")
            }
            // Falls back to an empty title when the conversation or its name is missing or empty.
            title = conversation?.conversationName?.let {
                if (it.isNotEmpty()) {
                    conversation?.conversationName.toString()
                } else {
                    ""
                }
            } ?: ""

            // Built here so the sheet exists before any participant can be tapped.
            setupBottomSheet()
        } else {
            finish()
        }

        rv_participants.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter gets uiType and an admin boolean, so it must be created after the intent has
        // been read.
        participantsAdapter = ParticipantsAdapter(this, selectedParticipants, this, uiType, isAdmin == YesNo.YES.value)
        rv_participants.adapter = participantsAdapter

        // uiType 1 edits a group not yet created: the name is editable, the done button is shown,
        // and editState -1 makes the edit toggle ignore taps. Participants come from the intent
        // map, not from the server.
        if (uiType == 1) {
            ll_name.visibility = View.VISIBLE
            ll_participants_group.visibility = View.VISIBLE
            editState = -1
            // make edit text enable
            et_grp_name.isEnabled = true
            ll_btn_done.visibility = View.VISIBLE
            // set group name from intent
            if (intent?.hasExtra("PARAM_GROUP_NAME") == true) {
                et_grp_name.setText(intent?.getStringExtra("PARAM_GROUP_NAME"))
            }
            tv_edit.visibility = View.GONE
            title = applicationContext.getString(R.string.label_new_group_chat)
            // The map is kept, not just its values, because its keys are the ids sent to
            // createGroup and the map itself is returned to the caller.
            selectedParticipantsMap = intent.getSerializableExtra("PARAM_PARTICIPANT_LIST") as HashMap<Int, ChatUser>
            selectedParticipants.addAll(selectedParticipantsMap.values)
            participantsAdapter?.notifyDataSetChanged()
            // With four users selected the header reads the selected_participants string formatted
            // with 4.
            findViewById<TextView>(R.id.tv_participants_group)?.text = getString(R.string.selected_participants, selectedParticipants.size)
        } else if (uiType == 2) {
            // uiType 2 shows a read-only name with the edit toggle plus search, and loads the
            // first page with an empty query; without a conversationId the screen finishes.
            if (conversationId != null) {
                ll_name.visibility = View.VISIBLE
                et_grp_name.setText(title)
                et_grp_name.isEnabled = false
                ll_participants_group.visibility = View.VISIBLE
                ll_search.visibility = View.VISIBLE
                tv_edit.visibility = View.VISIBLE
                editState = 0
                conversationId?.let { presenter.fetchParticipants(true, it, "") }
            } else {
                finish()
            }
        } else if (uiType == 3) {
            // uiType 3 hides the add row and name row; editState 2 makes the edit toggle ignore
            // taps.
            llAddParticipants.visibility = View.GONE
            if (conversationId != null) {
                ll_participants_group.visibility = View.VISIBLE
                ll_name.visibility = View.GONE
                ll_search.visibility = View.VISIBLE
                editState = 2
                conversationId?.let {
                    presenter.fetchParticipants(true, it, "")
                }
            } else {
                finish()
            }
        } else if (uiType == 5) {
            // uiType 5 shows the add row, labelled add_faculties, only when the intent allowed
            // adding members.
            if (canAddMembers == YesNo.YES.value) {
                llAddParticipants.visibility = View.VISIBLE
                tv_description.text = getString(R.string.add_faculties)
            } else {
                llAddParticipants.visibility = View.GONE
            }
            if (conversationId != null) {
                ll_participants_group.visibility = View.VISIBLE
                ll_name.visibility = View.GONE
                ll_search.visibility = View.VISIBLE
                editState = 2
                conversationId?.let {
                    presenter.fetchParticipants(true, it, "")
                }
            } else {
                finish()
            }
        } else if (uiType == 8) {
            // uiType 8 shows the edit toggle only to admins; non-admins also lose the add row.
            if (conversationId != null) {
                ll_name.visibility = View.VISIBLE
                et_grp_name.setText(title)
                et_grp_name.isEnabled = false
                ll_search.visibility = View.VISIBLE
                ll_participants_group.visibility = View.VISIBLE
                if (isAdmin == YesNo.YES.value) {
                    tv_edit.visibility = View.VISIBLE
                } else {
                    tv_edit.visibility = View.GONE
                    llAddParticipants.visibility = View.GONE
                }
                editState = 0
                conversationId?.let { presenter.fetchParticipants(true, it, "") }
            } else {
                finish()
            }
        }
        title?.let {
            findViewById<TextView>(R.id.tv_title_name)?.text = it
        }
        iv_user_image.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_group_chat_black, this))

        // A two-state toggle: from 0 it enables the field and shows Save; from 1 it sends the
        // current text to updateGroupName and disables the field. Any other editState, such as -1
        // or 2, ignores the tap.
        tv_edit.setOnClickListener {
            when (editState) {
                0 -> {
                    editState = 1
                    tv_edit.text = getString(R.string.save)
                    et_grp_name.isEnabled = true
                }
                1 -> {
                    editState = 0
                    conversationId?.let { it1 -> presenter.updateGroupName(it1, et_grp_name.text.toString()) }
                    tv_edit.text = getString(R.string.edit)
                    et_grp_name.isEnabled = false
                }
                else -> return@setOnClickListener
            }
        }
        searchEditText = findViewById(co.valmera.app.R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Each keystroke pushes the trimmed text; for example " ab " becomes "ab".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
        })

        searchSubject = io.reactivex.subjects.PublishSubject.create()
        // Only text that stays unchanged for 750 ms triggers a first-page fetch, so typing "a",
        // "ab", "abc" within that window gives a single fetch for "abc". Results are delivered on
        // the main thread; an error is only printed.
        val disposable = searchSubject!!.debounce(750, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ query ->
                    conversationId?.let {
                        presenter.fetchParticipants(true, it, query.toString())
                    }
                }, { error ->
                    error.printStackTrace()
                })

        searchDisposable = disposable

        // Loads the next page, appending with clearPrevious false, once the last row is visible,
        // nothing is loading and more items exist. For example with 20 rows, a last visible index
        // of 19 triggers it; uiType 1 never pages because its list is local.
        rv_participants.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                linearLayoutManager.findLastVisibleItemPosition().let {
                    if (recyclerView.adapter != null && it+1 == recyclerView.adapter?.itemCount
                            && !(presenter.isLoading())
                            && presenter.hasMoreItems()
                            && uiType != 1
                    )
                         conversationId?.let { it1 -> presenter.fetchParticipants(false, it1, searchEditText?.text.toString()) }
                }
            }
        })

        // For uiType 1 the add row returns the current selection and name to the caller instead of
        // opening a picker. uiTypes 5, 2 and admin-only 8 open SelectRecipientActivity with
        // request code 102, which onActivityResult handles; only uiType 5 adds
        // extra_is_course_chat.
        llAddParticipants.setOnClickListener {
            if (uiType == 1) {
                Intent().also {
                    it.putExtra("extra_selected_items", selectedParticipantsMap)
                    it.putExtra("PARAM_GROUP_NAME", et_grp_name?.text.toString())
                    setResult(Activity.RESULT_OK, it)
                    finish()
                }
            } else if (uiType == 5) {
                val intent = Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java)
                        .also {
                            it.putExtra("PARAM_CONVERSATION_ID", conversationId)
                            it.putExtra("extra_title", title)
                            it.putExtra("extra_is_course_chat", true)
                            it.putExtra("extra_type", "update_group_chat")
                        }
                startActivityForResult(intent, 102)
            } else if (uiType == 2) {
                val intent = Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java)
                        .also {
                            it.putExtra("PARAM_CONVERSATION_ID", conversationId)
                            it.putExtra("extra_title", title)
                            it.putExtra("extra_type", "update_group_chat")
                        }
                startActivityForResult(intent, 102)
            }
            else if (uiType == 8 && isAdmin==YesNo.YES.value) {
                val intent = Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java)
                        .also {
                            it.putExtra("PARAM_CONVERSATION_ID", conversationId)
                            it.putExtra("extra_title", title)
                            it.putExtra("extra_type", "update_group_chat")
                        }
                startActivityForResult(intent, 102)
            }
        }


        // The name check uses TextUtils.isEmpty without trimming, so a name of only spaces passes.
        // The selected map keys are sent as the member list.
        btn_done.onClick {
            if (!TextUtils.isEmpty(et_grp_name?.text.toString())) {
                presenter.createGroup(2, et_grp_name.text.toString(), ArrayList(selectedParticipantsMap.keys))
            } else {
                Toast.makeText(this, getString(R.string.gp_name_required), Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * The sheet opens only outside uiType 1 and for users who are not admins; a user with no
     * permissions object counts as non-admin.
     */
    override fun onParticipantSelected(user: ChatUser) {
        // open a bottom sheet to show remove options
        if (uiType != 1 && (user.permissions == null || user.permissions?.isAdmin != YesNo.YES.value)) {
            selectedUser = user
            bottomSheetDialog?.show()
        }
    }

    /**
     * A student can open only their own profile; a tutor can open profiles of users whose userType
     * is 1.
     */
    override fun onParticipantProfileClick(chatUser: ChatUser) {
        if (presenter.isStudent() && chatUser.userId == presenter.getCurrentUser().id)
            openUserProfile(chatUser.userId)
        if (presenter.isTutor() && chatUser?.userType == 1)
            openUserProfile(chatUser.userId)
    }

    /**
     * After a successful add, reloads from the first page with an empty query, so any search text
     * in the box is not reapplied to the new list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                conversationId?.let { presenter.fetchParticipants(true, it, "") }
                showSuccess(getString(R.string.information_updated))
            }
        }
    }

    /**
     * uiType 1 always returns RESULT_OK with the selection and typed name, so the caller keeps
     * edits made here. Other types return the update flag only after a rename succeeded; otherwise
     * back behaves normally.
     */
    override fun onBackPressed() {
        if (uiType == 1) {
            Intent().also {
                it.putExtra("extra_selected_items", selectedParticipantsMap)
                it.putExtra("PARAM_GROUP_NAME", et_grp_name?.text.toString())
                setResult(Activity.RESULT_OK, it)
                finish()
            }
        } else {
            if (nameUpdated) {
                Intent().also { nIntent ->
                    nIntent.putExtra("EXT_TO_UPDATE_CONVERSTAION", true)
                    setResult(Activity.RESULT_OK, nIntent)
                    finish()
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * The user id is passed as a String extra, not an Int.
     */
    fun openUserProfile(userId: Int) {
        val intent = Intent(this, UserProfileActivity::class.java)
                .also {
                    it.putExtra("EXTRA_USER_ID", userId.toString())
                }
        startActivity(intent)
    }

    companion object
}
