/*
 * Shows the status and source filter options as checkboxes, ticked as the incoming intent carries
 * them, and returns their state to the caller. Each checkbox writes its tick straight into its
 * EnquiryFilter. apply then only reads those objects, adds the other filter lists from the
 * incoming intent and sets the result. Clear unticks every status and source before applying and
 * leaves the passed-through lists as they came.
 */
package co.valmera.app.ui.tutor.enquiry.list.filter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import co.valmera.app.R;
import co.valmera.app.data.model.enquiry.EnquiryFilter;
import co.valmera.app.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * Enquiry filters: the statuses and sources to show, ticked as the list last set them. Apply
 * returns every filter list under the keys it came with ("param_is_any_set" when any option is
 * ticked); the other filters pass through unchanged.
 */
public class EnquiryFilterActivity extends BaseActivity {

    /**
     * Rows become options with ids by position from 1, so reordering them changes the ids.
     */
    private static final String[][] STATUSES = {{"open", "Open"}, {"converted", "Converted"}, {"closed", "Closed"}};
    private static final String[][] SOURCES = {{"Walk-in", "Walk-in"}, {"Website", "Website"}, {"Referral", "Referral"}, {"Phone", "Phone"}};

    private ArrayList<EnquiryFilter> statuses;
    private ArrayList<EnquiryFilter> sources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquiry_filter);
        setTitle(R.string.enquiry_filter);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        statuses = options(getIntent().getParcelableArrayListExtra("param_statuses"), STATUSES);
        sources = options(getIntent().getParcelableArrayListExtra("param_sources"), SOURCES);
        addBoxes(findViewById(R.id.ll_filter_statuses), statuses);
        addBoxes(findViewById(R.id.ll_filter_sources), sources);
        findViewById(R.id.b_filter_apply).setOnClickListener(v -> apply());
        findViewById(R.id.b_filter_clear).setOnClickListener(v -> {
            for (EnquiryFilter f : statuses) f.setSelected(false);
            for (EnquiryFilter f : sources) f.setSelected(false);
            apply();
        });
    }

    /** The options as last set, or all of them unticked the first time. */
    private static ArrayList<EnquiryFilter> options(ArrayList<EnquiryFilter> given, String[][] all) {
        // A non-empty incoming list is used as it is, keeping the caller's ticks, ids and order. A
        // null or empty list starts from the table with every option unticked.
        if (given != null && !given.isEmpty()) return given;
        ArrayList<EnquiryFilter> options = new ArrayList<>();
        for (int i = 0; i < all.length; i++) {
            options.add(new EnquiryFilter(i + 1, all[i][1], all[i][0], false));
        }
        return options;
    }

    private void addBoxes(LinearLayout container, ArrayList<EnquiryFilter> options) {
        for (EnquiryFilter option : options) {
            CheckBox box = new CheckBox(this);
            box.setText(option.getName());
            box.setChecked(option.isSelected());
            // The listener captures its option, so the options list, not the boxes, holds the
            // state that apply reads.
            box.setOnCheckedChangeListener((b, checked) -> option.setSelected(checked));
            container.addView(box);
        }
    }

    private void apply() {
        boolean anySet = false;
        // anySet becomes true if any option in any returned list is ticked. For example, no status
        // or source ticked but one passed follow-up filter ticked still gives true.
        for (EnquiryFilter f : statuses) anySet |= f.isSelected();
        for (EnquiryFilter f : sources) anySet |= f.isSelected();
        Intent data = new Intent();
        data.putParcelableArrayListExtra("param_statuses", statuses);
        data.putParcelableArrayListExtra("param_sources", sources);
        // Lists this screen does not edit are returned only when they came in, and unchanged.
        for (String key : new String[]{"param_followups", "param_date", "param_activity_status", "param_assignee", "param_class_sub"}) {
            ArrayList<EnquiryFilter> passed = getIntent().getParcelableArrayListExtra(key);
            if (passed != null) {
                data.putParcelableArrayListExtra(key, passed);
                for (EnquiryFilter f : passed) anySet |= f.isSelected();
            }
        }
        data.putExtra("param_is_any_set", anySet);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaving by the up arrow sets no result, so the caller receives RESULT_CANCELED with no
        // data.
        finish();
        return true;
    }
}
