/*
 * Lets the user pick one or several items of one kind, such as course, subject, faculty, category
 * or fee structure, from a list passed in by the caller, and hands the choice back as an activity
 * result. onCreate reads the launch extras. It then either shows the list at once or, for fee
 * structures sent without a list, asks the presenter to fetch them and waits for
 * onFeeStructuresLoaded. showSelectionFragment builds the toolbar, the empty view, a single- or
 * multi-select fragment and the add-option dialog. The fragment's done callback ends in
 * returnSingleSelection or returnMultiSelection, while back and close end in cancelSelection. New
 * items arrive from the add dialog through the presenter and onItemAdded, or from the co-owner,
 * contacts and fee-structure screens through onActivityResult.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.batch.settings.BatchOwner;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemFragment;
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment;
import co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsActivity;
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity;
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity;

import co.valmera.app.ui.common.dialogs.addoption.AddOptionDialog;
import co.valmera.app.ui.common.dialogs.listeners.AddOptionListener;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectPresenter;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectView;
import co.valmera.app.utils.AnalyticsManager;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.AppConstants.AddOptionType;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Acts as the presenter's view, and as the single-select fragment's learn-more listener so its
 * link can reach the presenter.
 */
public class SelectActivity extends BaseActivity implements SelectView, SelectSingleItemFragment.LearnMoreListener {

    @Inject
    public SelectPresenter<SelectView> mPresenter;
    /**
     * Only one of singleFragment and multiFragment is built, chosen by multiSelect; the other
     * stays null, so every use checks multiSelect first.
     */
    public SelectSingleItemFragment singleFragment;
    public SelectMultiItemFragment multiFragment;
    /**
     * Preselection from the caller, read into selectedItem for single mode and into selectedItems
     * for multi mode; restoreSelection applies it once the fragment is on the back stack.
     */
    public Selectable selectedItem;
    public ArrayList<Selectable> selectedItems, selectableList;
    public AddOptionType addOptionType;
    /**
     * Stays -1 when the caller sends no id; Faculty screens never set it, because their id extra
     * is read as a String into batchCode.
     */
    public int addOptionId;
    /**
     * Default -1 when the extra is absent; it is passed unchanged to createSubject.
     */
    public int batchId = -1;
    public int courseId = -1;
    public boolean multiSelect;
    public AddOptionDialog addOptionDialog;
    /**
     * For Faculty this holds the value of the "param_add_option_id" extra and is forwarded to the
     * co-owner and contacts screens.
     */
    public String batchCode;
    public boolean isFeeStructureSelection = false;
    public boolean showHeader = false;
    public String headerText = null;
    /**
     * Empty rather than null by default, because it goes straight to the multi-select fragment.
     */
    public String topText = "";
    /**
     * When null, showSelectionFragment gives the presenter "courseId" as the key.
     */
    public String subjectKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is set up before the layout, because the injection done later binds views
        // from activity_select_item.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_item);

        // A category selection does not need an option id
        if (getIntent() == null || !getIntent().hasExtra("param_add_option_type") ||
                (!getIntent().hasExtra("param_add_option_id") &&
                        (AddOptionType) getIntent().getSerializableExtra("param_add_option_type") != AddOptionType.Category)) {
            // Finishes with an error when there is no intent or no type, or when the id extra is
            // missing for any type except Category. A Category launch without an id passes; a
            // Course launch without an id ends here.
            finishWithError();
        } else {
            selectableList = getIntent().getParcelableArrayListExtra("param_selectable_list");
            addOptionType = (AddOptionType) getIntent().getSerializableExtra("param_add_option_type");
            isFeeStructureSelection = getIntent().getBooleanExtra("PARAM_IS_FEE_STRUCTURE_SELECTION", false);
            showHeader = getIntent().getBooleanExtra("PARAM_TO_SHOW_HEADER", false);
            headerText = getIntent().getStringExtra("PARAM_HEADER_TEXT");

            // Faculty carries a batch code as a String under the id key, while every other type
            // carries an int id.
            if (addOptionType == AddOptionType.Faculty) {
                batchCode = getIntent().getStringExtra("param_add_option_id");
            } else {
                addOptionId = getIntent().getIntExtra("param_add_option_id", -1);
            }

            subjectKey = getIntent().getStringExtra("PARAM_ADD_SUBJECT_KEY");

            // The "param_selected_item" extra is read as a list or as a single parcelable
            // depending on this flag, so the caller must send the matching shape.
            multiSelect = getIntent().getBooleanExtra("PARAM_MULTI_SELECTED", false);
            if (multiSelect) {
                selectedItems = getIntent().getParcelableArrayListExtra("param_selected_item");
            } else {
                selectedItem = getIntent().getParcelableExtra("param_selected_item");
            }

            batchId = getIntent().getIntExtra("param_batch_id", -1);
            courseId = getIntent().getIntExtra("PARAM_COURSE_KEY", -1);

            if (getIntent().hasExtra("PARAM_TOP_TEXT")) {
                topText = getIntent().getStringExtra("PARAM_TOP_TEXT");
            }

            // Injection and presenter attach run only on the success path. On the early-error path
            // mPresenter stays null, which is why onDestroy checks it.
            injectDependencies();

            // Only fee structures can be loaded here; any other type with no list is an error. A
            // Structure launch that sends its own list skips the fetch.
            if (addOptionType == AddOptionType.Structure && selectableList == null) {
                mPresenter.fetchFeeStructures(mPresenter.getUserId());
            } else if (selectableList == null) {
                finishWithError();
            } else {
                showSelectionFragment();
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Category selection shows no add button; every other type inflates the menu that holds
        // option_add_new.
        if ((addOptionType != AddOptionType.Category))
            menuInflater.inflate(R.menu.menu_select_with_add, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (mPresenter != null)
            mPresenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        cancelSelection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar close icon is the home button, so it cancels just like back.
        if (item.getItemId() == android.R.id.home) {
            cancelSelection();
            return true;
        } else if (item.getItemId() == R.id.option_add_new) {
            onAddOptionClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Structure opens the fee-structure editor for result 7532, and Faculty opens the bottom
     * sheet. All other types use addOptionDialog, which exists only after showSelectionFragment
     * has run.
     */
    public final void onAddOptionClicked() {
        if (addOptionType == AddOptionType.Structure)
            startActivityForResult(new Intent(SelectActivity.this, FeeStructureActivity.class), 7532);
        else if (addOptionType == AddOptionType.Faculty) {
            addFaculty();
        } else {
            addOptionDialog.show(getSupportFragmentManager(), AddOptionDialog.TAG);
        }
    }

    /**
     * Clears the list before fetching again so that onFeeStructuresLoaded, which appends, does not
     * repeat the entries already shown.
     */
    public final void reloadFeeStructures() {
        if (selectableList != null)
            selectableList.clear();

        mPresenter.fetchFeeStructures(mPresenter.getUserId());
    }

    @Override
    public void onFeeStructuresLoaded(ArrayList<FeeStructure> feeStructures) {
        // The list is null when no list was sent at launch, so it is created before the loaded
        // structures are appended.
        if (selectableList == null)
            selectableList = new ArrayList<>();

        selectableList.addAll(feeStructures);
        showSelectionFragment();
    }

    public final void injectDependencies() {
        setUnBinder(ButterKnife.bind(this));
        getActivityComponent().inject(this);
        mPresenter.onAttach(this);
    }

    public final void showAddOptionDialog() {
        // Rebuilt on each showSelectionFragment call. The prompt text uses the type's value, so
        // addOptionType must be set.
        addOptionDialog = AddOptionDialog.newInstance(getString(R.string.create_new), getString(R.string.cancel),
                getString(R.string.add_new), getString(R.string.enter_add_option_type, addOptionType.getValue()), false,null);
        addOptionDialog.setListener(new AddOptionListener() {

            @Override
            public void onNegativeClick(String value) {
                // Clears the input so the reused dialog opens empty the next time it is shown.
                addOptionDialog.setInputText("");
                addOptionDialog.dismiss();
            }

            @Override
            public void onPositiveClick(String value) {
                // Only Course and Subject are created through the presenter. Any other type just
                // closes the dialog, and the result comes back through onItemAdded.
                if (addOptionType == AddOptionType.Course) {
                    mPresenter.createCourse(value, addOptionId);
                } else if (addOptionType == AddOptionType.Subject) {
                    mPresenter.createSubject(value, addOptionId, batchId, courseId);
                }

                addOptionDialog.setInputText("");
                addOptionDialog.dismiss();
            }
        });
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(co.valmera.app.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        setSupportActionBar(toolbar);
        // Structure and any type not named here fall to the last branch and get the structure
        // title.
        if (addOptionType == AddOptionType.Course) {
            getSupportActionBar().setTitle(getString(R.string.fragment_batch_info_tv_select_course_text));
        } else if (addOptionType == AddOptionType.Subject) {
            getSupportActionBar().setTitle(getString(R.string.select_subject));
        } else if (addOptionType == AddOptionType.Faculty) {
            getSupportActionBar().setTitle(R.string.select_faculty);
        } else if (addOptionType == AddOptionType.Category) {
            getSupportActionBar().setTitle(R.string.select_category);
        } else {
            getSupportActionBar().setTitle(R.string.text_select_structure);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void showSelectionFragment() {

        // Sets the key before the list is shown, so later presenter calls made from this screen
        // see it.
        mPresenter.setSubjectKey(subjectKey == null ? "courseId" : subjectKey);

        setupToolbar();

        // An empty list shows the empty view; it is hidden again by onItemAdded once an item is
        // added.
        if (selectableList.size() == 0)
            showEmptyView();
        else
            findViewById(co.valmera.app.R.id.empty_view).setVisibility(View.GONE);

        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        if (multiSelect) {
            multiFragment = SelectMultiItemFragment.newInstance(selectableList, getString(R.string.done), true, topText);
            multiFragment.setDoneListener(this::onMultiSelectionDone);

            // Replace plus addToBackStack causes a back-stack change, which triggers
            // restoreSelection after the fragment is in place.
            beginTransaction.replace(R.id.frame_layout, multiFragment, SelectMultiItemFragment.TAG).addToBackStack(SelectMultiItemFragment.TAG);

        } else {
            // The three literal flags are passed as given; the caller's fee-structure and header
            // extras go through to the fragment.
            singleFragment = SelectSingleItemFragment.newInstanceWithHeader(selectableList, false, true,
                    false, isFeeStructureSelection, showHeader, headerText);
            singleFragment.setLearnMoreListener(this);
            singleFragment.setDoneListener(this::onSingleSelectionDone);

            beginTransaction.replace(R.id.frame_layout, singleFragment, SelectSingleItemFragment.TAG).addToBackStack(SelectSingleItemFragment.TAG);
        }
        beginTransaction.commit();

        // The listener is added after commit. Because commit runs later, the first back-stack
        // change still reaches restoreSelection.
        getSupportFragmentManager().addOnBackStackChangedListener(this::restoreSelection);

        // Builds the add dialog last so that addOptionType and the toolbar are ready;
        // onAddOptionClicked depends on it existing.
        showAddOptionDialog();
    }

    private void onMultiSelectionDone() {
        // A null result from the fragment means nothing was picked, so the screen stays open.
        if (multiFragment.getSelectedItems() != null) {
            returnMultiSelection(multiFragment.getSelectedItems());
        }
    }
    private void onSingleSelectionDone() {
        if (singleFragment.getSelectedItem() != null) {
            returnSingleSelection(singleFragment.getSelectedItem());
        }
    }
    public final void showEmptyView() {
        findViewById(co.valmera.app.R.id.empty_view).setVisibility(View.VISIBLE);
        findViewById(co.valmera.app.R.id.courses_empty_imageView).setVisibility(View.GONE);
        // The empty view's image is hidden, and its texts name the current type. Its button runs
        // the same add flow as the toolbar button.
        findViewById(co.valmera.app.R.id.empty_view).setBackgroundColor(getResources().getColor(R.color.white));
        ((TextView) findViewById(co.valmera.app.R.id.courses_empty_title_text)).setText(getString(R.string.no_add_option_type_added, addOptionType.getValue()));
        ((TextView) findViewById(co.valmera.app.R.id.courses__empty_subtitle_text)).setText(getString(R.string.click_btn_add_option_type, addOptionType.getValue()));
        ((TextView) findViewById(co.valmera.app.R.id.empty_button)).setText(getString(R.string.item_day_new_tv_add_new_text));
        findViewById(co.valmera.app.R.id.empty_button).setOnClickListener(this::onEmptyViewClicked);
    }

    private void onEmptyViewClicked(View view) {
        onAddOptionClicked();
    }

    @Override
    public void onItemAdded(NameId newItem) {

        // The new item goes to the top of whichever fragment is live. The empty view is hidden
        // because the list now has at least one entry.
        if (multiSelect)
            multiFragment.addItemAtTop(newItem);
        else
            singleFragment.addItemAtTop(newItem);

        findViewById(co.valmera.app.R.id.empty_view).setVisibility(View.GONE);
    }

    private void restoreSelection() {
        if (multiSelect) {
            if (selectedItems != null)
                multiFragment.setSelectedItems(selectedItems);
        } else {
            if (selectedItem != null)
                singleFragment.setSelectedItem(selectedItem);
        }
    }

    public final void returnSingleSelection(Selectable selectedItem) {
        Intent intent = new Intent();
        // The type is echoed back so the caller can tell which selection this result is for.
        intent.putExtra("param_selected_item", selectedItem);
        intent.putExtra("param_add_option_type", addOptionType);
        // Fee-structure results leave out the list. For other types the list held here goes back
        // with the result, so the caller can keep it.
        if (addOptionType != AddOptionType.Structure)
            intent.putParcelableArrayListExtra("param_selectable_list", selectableList);
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void returnMultiSelection(ArrayList<Selectable> selectedItems) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("param_selected_item", selectedItems);
        intent.putExtra("param_add_option_type", addOptionType);
        // Multi results also return the multi flag, so the caller knows to read the selection as a
        // list.
        intent.putExtra("PARAM_MULTI_SELECTED", multiSelect);

        if (addOptionType != AddOptionType.Structure)
            intent.putParcelableArrayListExtra("param_selectable_list", selectableList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back and close always return RESULT_CANCELED, yet still send the type and, except for
     * Structure, the list.
     */
    public final void cancelSelection() {
        Intent intent = new Intent();
        intent.putExtra("param_add_option_type", addOptionType);
        if (addOptionType != AddOptionType.Structure)
            intent.putParcelableArrayListExtra("param_selectable_list", selectableList);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7532 is the code used when opening FeeStructureActivity. A successful return reloads
        // every structure from the presenter.
        if (requestCode == 7532) {
            if (resultCode == RESULT_OK) {
                reloadFeeStructures();
            }
        } else if (requestCode == 435) {
            if (resultCode == RESULT_OK) {
                if (data.getParcelableExtra("PARAM_ADDED_COWNER_DETAILS") != null) {
                    NameId addedCoOwnerDetails = data.getParcelableExtra("PARAM_ADDED_COWNER_DETAILS");
                    if (multiSelect)
                        multiFragment.addItemAtTop(addedCoOwnerDetails);
                    else
                        singleFragment.addItemAtTop(addedCoOwnerDetails);
                } else {
                    ArrayList<NameId> list = data.getParcelableArrayListExtra("PARAM_ADDED_NAME_ID");
                    if (list != null) {
                        // Each added name is put at the top in turn, so the last entry of the list
                        // ends up first.
                        for (NameId nameId : list) {
                            if (multiSelect)
                                multiFragment.addItemAtTop(nameId);
                            else {
                                singleFragment.addItemAtTop(nameId);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * A bottom sheet with two choices: enter the faculty by hand, or pick from contacts. Cancel
     * only closes the sheet.
     */
    public void addFaculty() {
        final com.google.android.material.bottomsheet.BottomSheetDialog dialogOptions = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.layout_bottomsheet_2_option_new, null);

        TextView tvHeader = view.findViewById(R.id.tv_option_header);
        TextView tvOptionFirst = view.findViewById(R.id.tv_option_1);
        TextView tvOptionSecond = view.findViewById(R.id.tv_option_2);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);

        String header = getString(R.string.add_new_faculty);
        String firstOption = getString(R.string.add_manually);
        String secondOption = getString(R.string.add_from_contacts);

        tvHeader.setText(header);
        tvOptionFirst.setText(firstOption);
        tvOptionSecond.setText(secondOption);

        tvOptionFirst.setVisibility(View.VISIBLE);
        tvOptionSecond.setVisibility(View.VISIBLE);
        tvHeader.setVisibility(View.VISIBLE);

        tvOptionFirst.setOnClickListener((View v) -> addFacultyManually(dialogOptions, v));
        tvOptionSecond.setOnClickListener((View v) -> addFacultyFromContacts(dialogOptions, v));
        tvCancel.setOnClickListener((View v) -> dialogOptions.dismiss());

        dialogOptions.setContentView(view);
        dialogOptions.show();
    }

    private void addFacultyManually(com.google.android.material.bottomsheet.BottomSheetDialog dialogOptions, View v) {
        // Each choice closes the sheet before starting the next screen, so the sheet is gone when
        // the result comes back.
        dialogOptions.dismiss();
        onAddFacultyChoice(true);
    }

    private void addFacultyFromContacts(com.google.android.material.bottomsheet.BottomSheetDialog dialogOptions, View v) {
        dialogOptions.dismiss();
        onAddFacultyChoice(false);
    }

    /**
     * The event is logged for both choices. true opens a blank co-owner form and false opens the
     * contacts picker.
     */
    public void onAddFacultyChoice(boolean fromLocal) {
        AppConstants.trackEvent(this, "Add faculty click ");
        if (fromLocal) {
            openCownerDetails(null, true);
        } else {
            openAddFacultyFromContacts();
        }
    }

    public final void openAddFacultyFromContacts() {
        // Opens the contacts screen in faculty mode for the current batch code. Its result comes
        // back under code 435.
        Intent intent = new Intent(this, AddStudentFromContactsActivity.class);
        intent.putExtra("PARAM_BATCH_CODE", batchCode);
        intent.putExtra("PARAM_ADD_FACULTY", true);
        startActivityForResult(intent, 435);
    }

    public final void openCownerDetails(BatchOwner batchOwner, boolean isNewCowner) {
        Intent intent = new Intent(this, CownerDetailsActivity.class);

        // The target screen gets a model that holds only the batch code.
        BatchBaseModel details = new BatchBaseModel();
        details.setBatchCode(batchCode);
        intent.putExtra("param_batch_details", details);
        // 78 opens the screen for a new co-owner, 79 for an existing one
        if (isNewCowner)
            intent.putExtra("param_cowner_type", 78);
        else {
            intent.putExtra("param_cowner_type", 79);
            // Only an existing co-owner carries its details; a new one is sent with the type
            // alone.
            intent.putExtra("param_cowner_details", batchOwner);
        }
        startActivityForResult(intent, 435);
    }

    /**
     * Shows the selection error toast and closes without setting a result.
     */
    public final void finishWithError() {
        showToast(R.string.error_in_selection);
        finish();
    }

    @Override
    public void onCreateSubjectClicked() {
        // The analytics manager is initialized before each logged event.
        AnalyticsManager.getInstance().initialize(this);
        AppConstants.logEvent("Subject Create");
    }

    @Override
    public void onCourseCreateClicked() {
        AnalyticsManager.getInstance().initialize(this);
        AppConstants.logEvent("Course Create");
    }

    @Override
    public void onLearnMoreClicked() {
        // No argument is passed to the presenter's learn-more call.
        mPresenter.openLearnMore(null);
    }
}
