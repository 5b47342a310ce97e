/*
 * Screen that creates a new enquiry by hosting the enquiry details form. onCreate binds views,
 * injects and attaches the presenter, then sets up a close-icon toolbar and places
 * EnquiryDetailsFragment in frame_layout, prefilled with the name and mobile intent extras. A
 * submitted enquiry is handed to the presenter. finishWithResult reports RESULT_OK to the caller,
 * while back and close finish without a result.
 */
package co.valmera.app.ui.tutor.enquiry.create;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.data.model.enquiry.Enquiry;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.tutor.enquiry.enterdetails.EnquiryDetailsFragment;

import co.valmera.app.utils.AnalyticsManager;
import co.valmera.app.utils.AppConstants;

import java.util.ArrayList;

import javax.inject.Inject;

public class AddEnquiryActivity extends BaseActivity implements EnquiryView, EnquiryDetailsFragment.EnquirySubmitListener {

    @Inject
    public Presenter<EnquiryView> presenter;

    public void injectDependencies() {
        AnalyticsManager.getInstance().register(this);
        AppConstants.logScreen("Enquiry Add");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_batch);
        initDependencies();
        showEnquiryDetails();
    }

    @Override
    public void onDestroy() {
        // The null check keeps teardown from failing if injection never assigned the presenter.
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    /**
     * Order matters: only inject fills the presenter field, so onAttach must come after it.
     */
    public final void initDependencies(){
        setUnbinder(ButterKnife.bind(this));
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void setupToolbar(){
        Toolbar toolbar = findViewById(co.valmera.app.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        setSupportActionBar( toolbar );
        getSupportActionBar().setTitle(R.string.add_enquiry);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        finish();
    }

    public final void showEnquiryDetails() {
        setupToolbar();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Either extra is null when it is absent from the intent; the new fragment replaces
        // whatever occupied frame_layout.
        fragmentTransaction.replace(R.id.frame_layout, EnquiryDetailsFragment.newInstance(null, true, getIntent().getStringExtra("PARAM_NAME"), getIntent().getStringExtra("PARAM_MOBILE"), true), EnquiryDetailsFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onEnquirySubmitted(Enquiry enquiry) {
        // Passes -1 when the owner and user ids are equal, otherwise the owner id; e.g. owner 12
        // with user 30 sends 12, while owner 12 with user 12 sends -1.
        presenter.addEnquiry(enquiry, presenter.getOwnerId() == presenter.getUserId() ? -1 : presenter.getOwnerId());
    }

    @Override
    public void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Required by EnquiryView; this screen shows no list, so loaded items are ignored.
     */
    @Override
    public void onItemsLoaded(ArrayList<? extends Selectable> items) {

    }
}
