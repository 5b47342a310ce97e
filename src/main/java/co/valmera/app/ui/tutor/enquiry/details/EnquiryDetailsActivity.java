/*
 * Shows the one enquiry passed in the intent, then loads its follow-ups through the presenter into
 * a list. When a row asks for it, a dialog shows that follow-up's kind, status and notes. An
 * intent without the enquiry closes the screen before injection, so presenter can still be null in
 * onDestroy, which its null check covers. The presenter is attached before the fetch and detached
 * in onDestroy, which drops a call still running.
 */
package co.valmera.app.ui.tutor.enquiry.details;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.enquiry.Enquiry;
import co.valmera.app.data.model.enquiry.EnquiryActivity;
import co.valmera.app.data.model.enquiry.EnquiryFollowup;
import co.valmera.app.ui.base.BaseActivity;

import java.util.ArrayList;

import javax.inject.Inject;

/** An enquiry's details ("param_enquiry"): who asked, about what, its status, and its follow-ups. */
public class EnquiryDetailsActivity extends BaseActivity implements ActivityView {

    @Inject
    public ActivityPresenterCallback<ActivityView> presenter;

    public EnquiryActivitiesAdapter adapter;
    private TextView tvNoActivities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry_details);
        Enquiry enquiry = getIntent().getParcelableExtra("param_enquiry");
        if (enquiry == null) {
            showToast(R.string.some_error);
            finish();
            return;
        }
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        setTitle(R.string.enquiry_details);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.tv_enquiry_name)).setText(enquiry.getName());
        ((TextView) findViewById(R.id.tv_enquiry_mobile)).setText(enquiry.getMobile());
        ((TextView) findViewById(R.id.tv_enquiry_subject)).setText(enquiry.getSubject());
        ((TextView) findViewById(R.id.tv_enquiry_status)).setText(enquiry.getStatus());
        TextView assignee = findViewById(R.id.tv_enquiry_assignee);
        // With no assignee name, the line is hidden instead of showing an empty label.
        if (TextUtils.isEmpty(enquiry.getAssignedToName())) {
            assignee.setVisibility(View.GONE);
        } else {
            assignee.setText(getString(R.string.enquiry_assigned_to, enquiry.getAssignedToName()));
        }
        tvNoActivities = findViewById(R.id.tv_no_activities);

        RecyclerView list = findViewById(R.id.rv_enquiry_activities);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list until showActivities fills it.
        adapter = new EnquiryActivitiesAdapter(this, new ArrayList<>(), presenter);
        adapter.setListener(this::showFollowup);
        list.setAdapter(adapter);
        presenter.fetchActivities(enquiry.getId());
    }

    @Override
    public void showActivities(ArrayList<EnquiryActivity> activities) {
        adapter.updateActivities(activities);
        // The no-activities text shows only for an empty answer; before the first answer it keeps
        // its layout visibility.
        tvNoActivities.setVisibility(activities.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A follow-up's kind, status and notes. */
    private void showFollowup(EnquiryActivity activity) {
        // A type with no known follow-up gives null, and the title falls back to the raw type.
        EnquiryFollowup followup = EnquiryFollowup.valueOfFollowupValue(activity.getType(), this);
        StringBuilder message = new StringBuilder();
        // Status and notes are each added only when non-empty. trim drops the leading newline when
        // there is no status, so notes alone, such as "Call back", show as just "Call back".
        if (!TextUtils.isEmpty(activity.getStatus())) message.append(activity.getStatus());
        if (!TextUtils.isEmpty(activity.getNotes())) message.append("\n").append(activity.getNotes());
        new AlertDialog.Builder(this)
                .setTitle(followup != null ? followup.getName() : activity.getType())
                .setMessage(message.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}
