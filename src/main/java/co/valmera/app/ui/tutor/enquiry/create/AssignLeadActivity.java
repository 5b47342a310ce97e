/*
 * Single-choice picker that loads selectable items through the presenter. It either returns the
 * pick to the caller or, when PARAM_TYPE is 2, sends an assign-lead request. onCreate reads the
 * launch extras and requests items, and showSelectorFragment installs SelectSingleItemFragment,
 * whose done listener leads to returnSelection. Loaded items arrive in onItemsLoaded, which
 * refills the fragment and reapplies any preselection. The add-new option opens
 * CownerDetailsActivity under request code 435, and a RESULT_OK from it triggers a fresh fetch.
 */
package co.valmera.app.ui.tutor.enquiry.create;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment;
import co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import javax.inject.Inject;

public class AssignLeadActivity extends BaseActivity implements EnquiryView {
    @Inject
    public Presenter<EnquiryView> presenter;

    /**
     * Preselection from param_selected_item, reapplied by onItemsLoaded after every load.
     */
    public Selectable selectedItem;
    public SelectSingleItemFragment selectorFragment;
    public ArrayList<? extends Selectable> selectables;
    /**
     * Request body from param_send_json, used only for PARAM_TYPE 2, where returnSelection parses
     * it and adds assignedTo.
     */
    public String requestJson = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_lead);
        initDependencies();
        // Without PARAM_TYPE there is no way to know how to return a pick, so the screen reports
        // an error and closes.
        if (!getIntent().hasExtra("PARAM_TYPE")){
            showToast(getString(R.string.error_in_selection));
            finish();
        } else {
            selectables = new ArrayList<>();
            // Results are delivered to onItemsLoaded rather than returned here.
            presenter.fetchItems();
            selectedItem = getIntent().getParcelableExtra("param_selected_item");
            if (getIntent().hasExtra("param_send_json")){
                requestJson = getIntent().getStringExtra("param_send_json");
            }
        }
        showSelectorFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add-new entry is inflated only when the presenter allows adding; returning true
        // still displays the menu, even when it is empty.
        if (presenter != null && presenter.canAddNew()) {
            getMenuInflater().inflate(R.menu.menu_single_option, menu);
            menu.findItem(R.id.option_1).setTitle(R.string.add_new);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up and back both finish with RESULT_OK but without a param_selected_item extra, so
            // callers must check for the extra, not only the result code.
            finishWithResult();
            return true;
        } else if (item.getItemId() == R.id.option_1) {
            if (presenter != null && presenter.canAddNew()) {
                Intent intent = new Intent(this, CownerDetailsActivity.class);
                intent.putExtra("param_cowner_type", 84);
                startActivityForResult(intent, 435);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onItemsLoaded(ArrayList<? extends Selectable> selectables) {
        this.selectables = selectables;
        // Unchecked cast: the wildcard list is handed to the fragment as ArrayList<Selectable>.
        selectorFragment.setItems((ArrayList<Selectable>) selectables);

        // Reapplies the launch preselection each time the list is reloaded, including after an
        // add-new refresh.
        if (selectedItem != null && this.selectables != null){
            selectorFragment.setSelectedItem(selectedItem);
        }
    }

    public final void showSelectorFragment() {
        setupToolbar();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        selectorFragment = SelectSingleItemFragment.newInstanceWithListener(true, selectables, false, true);

        // Done taps route to onFragmentItemSelected, which ignores them while nothing is selected.
        selectorFragment.setDoneListener(AssignLeadActivity.this::onFragmentItemSelected);

        // The fragment is added to the back stack, but onBackPressed is overridden to finish the
        // activity directly.
        fragmentTransaction.replace(R.id.frame_layout, selectorFragment, SelectSingleItemFragment.TAG).addToBackStack(SelectSingleItemFragment.TAG);
        fragmentTransaction.commit();
    }

    private void onFragmentItemSelected() {
        if (selectorFragment.getSelectedItem() != null) {
            returnSelection(selectorFragment.getSelectedItem());
        }
    }

    public final void returnSelection(Selectable selectedItem){
        // Type 2 keeps the screen open and sends the caller's JSON plus the chosen item's id as
        // assignedTo; e.g. {} with numeric item id 5 becomes {"assignedTo":5}.
        if (getIntent().getIntExtra("PARAM_TYPE", -1) == 2){
            JsonObject requestJsonObj = (JsonObject) JsonParser.parseString(requestJson);
            requestJsonObj.addProperty("assignedTo", selectedItem.getItemId());
            presenter.assignLead(requestJsonObj);
        } else {
            // Any other type returns the pick to the caller as a parcelable extra under
            // param_selected_item.
            Intent intent = new Intent();
            intent.putExtra("param_selected_item", selectedItem);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public final void initDependencies(){
        // Inject must run before onAttach because inject is what fills the presenter field.
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void setupToolbar(){
        Toolbar toolbar = findViewById(co.valmera.app.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar( toolbar );
        getSupportActionBar().setTitle(R.string.assign_lead);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void finishWithResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the add-new screen refreshes the list so the new entry can appear;
        // other results change nothing.
        if (requestCode == 435){
            if (resultCode == RESULT_OK){
                if (presenter != null){
                    presenter.fetchItems();
                }
            }
        }
    }
}
