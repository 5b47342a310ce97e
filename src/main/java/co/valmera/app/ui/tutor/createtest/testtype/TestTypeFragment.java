/*
 * Fills the test's name and a radio choice of offline, online or practice from the test argument,
 * and locks that choice when editing. On Next it writes the trimmed name and chosen kind back into
 * the same test object and passes it to the attached host. The host is taken from the context in
 * onAttach and dropped in onDetach.
 */
package co.valmera.app.ui.tutor.createtest.testtype;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.utils.AppConstants;

/**
 * The first step of setting or editing a test: its name and kind (offline, online, practice). A
 * test being edited keeps its kind. Next hands the test to the host.
 */
public class TestTypeFragment extends BaseFragment {

    public static final String TAG = "TestTypeFragment";

    /** The host of the step; each host answers the calls it needs. */
    public interface TestTypeListener {
        /** The kind and name are chosen; by default the host treats it as onTestLoaded. */
        default void onTestTypeSelected(TestBaseModel test) {
            // Hosts that override only onTestLoaded still get the test when the kind is picked.
            onTestLoaded(test);
        }

        /**
         * The empty defaults let a host implement only the calls it handles.
         */
        default void onTestLoaded(TestBaseModel test) {
        }

        default void onBatchSelected(BatchBaseModel batch) {
        }

        default void onBatchesLoaded(ArrayList<BatchBaseModel> batches) {
        }

        default void onStudentCountChanged(int count) {
        }
    }

    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    private TestTypeListener listener;

    /**
     * The keys here must match the ones setupViews reads: param_test and PARAM_IS_EDIT.
     */
    public static TestTypeFragment newInstance(TestBaseModel test, ArrayList<BatchBaseModel> batches, BatchBaseModel batch,
                                               boolean isEdit, int studentsInTest) {
        TestTypeFragment fragment = new TestTypeFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_test", test);
        args.putParcelable("param_batch_details", batch);
        args.putBoolean("PARAM_IS_EDIT", isEdit);
        args.putInt("param_students_in_test", studentsInTest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails fast on a host that doesn't implement the listener, rather than at the first Next.
        if (!(context instanceof TestTypeListener)) {
            throw new RuntimeException(context + " must implement TestTypeListener");
        }
        listener = (TestTypeListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_test_type, container, false);
    }

    @Override
    public void setupViews(View view) {
        // A null test argument throws at the first getter below.
        TestBaseModel test = requireArguments().getParcelable("param_test");
        boolean isEdit = requireArguments().getBoolean("PARAM_IS_EDIT");
        EditText name = view.findViewById(R.id.et_test_name);
        RadioGroup types = view.findViewById(R.id.rg_test_type);
        name.setText(test.getTestName());
        // Maps the stored kind to its radio button. An unknown value leaves none checked, so Next
        // asks for all fields until one is picked.
        int checked = test.getTestType() == AppConstants.TestType.Online.getValue() ? R.id.rb_online
                : test.getTestType() == AppConstants.TestType.Practice.getValue() ? R.id.rb_practice
                : test.getTestType() == AppConstants.TestType.Offline.getValue() ? R.id.rb_offline : View.NO_ID;
        if (checked != View.NO_ID) types.check(checked);
        // When editing, every child of the group is disabled so the kind can't change, while the
        // name stays editable.
        for (int i = 0; i < types.getChildCount(); i++) types.getChildAt(i).setEnabled(!isEdit);
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            int type = types.getCheckedRadioButtonId();
            // A blank or whitespace-only name, or no kind chosen, stops here with a toast.
            if (type == View.NO_ID || name.getText().toString().trim().isEmpty()) {
                showToast(R.string.fill_all_fields);
                return;
            }
            test.setTestName(name.getText().toString().trim());
            // Any checked id other than online or practice counts as offline.
            test.setTestType(type == R.id.rb_online ? AppConstants.TestType.Online.getValue()
                    : type == R.id.rb_practice ? AppConstants.TestType.Practice.getValue() : AppConstants.TestType.Offline.getValue());
            // The test object from the arguments is changed in place and passed on, so the host
            // gets that same edited instance.
            listener.onTestTypeSelected(test);
        });
    }
}
