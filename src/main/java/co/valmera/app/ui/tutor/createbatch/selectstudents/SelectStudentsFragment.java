/*
 * Lists a batch's current students as checkboxes, all ticked when loaded, and hands the ticked
 * ones to the host activity as StudentBaseModel objects. StudentsViewModel loads the students for
 * the batch code in the arguments. The observer rebuilds the boxes and students lists together, so
 * index i in one is the same student as index i in the other, and onDone relies on that. The
 * listener is set only if the host implements SelectStudentsListener. Otherwise the Done button
 * does nothing unless it shows a message.
 */
package co.valmera.app.ui.tutor.createbatch.selectstudents;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.ResourceStatus;
import co.valmera.app.ui.shared.batch.list.BatchStudent;
import co.valmera.app.ui.tutor.batchdetails.students.StudentsViewModel;
import co.valmera.app.utils.AppConstants;

/**
 * Step two of copying a batch: the students of the batch copied, all ticked at first; the tutor
 * keeps those to take into the copy. The screen must implement SelectStudentsListener.
 */
public class SelectStudentsFragment extends BaseFragment {

    /** The step's fragment tag. */
    public static final String TAG = "SelectStudentsFragment";

    /**
     * Key for the batch code whose students are listed.
     */
    private static final String ARG_BATCH_CODE = "ARG_BATCH_CODE";

    /** What step two tells its screen. */
    public interface SelectStudentsListener {
        void onStudentsSelected(ArrayList<StudentBaseModel> selectedStudents);
    }

    /**
     * Stays null when the host activity does not implement the interface.
     */
    private SelectStudentsListener listener;
    private StudentsViewModel viewModel;
    /**
     * Parallel lists: boxes.get(i) is the checkbox for students.get(i).
     */
    private final List<CheckBox> boxes = new ArrayList<>();
    private final List<BatchStudent> students = new ArrayList<>();

    public static SelectStudentsFragment newInstance(String sourceBatchCode) {
        SelectStudentsFragment fragment = new SelectStudentsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BATCH_CODE, sourceBatchCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The instanceof check leaves the listener null for other hosts rather than throwing
        // ClassCastException.
        listener = context instanceof SelectStudentsListener ? (SelectStudentsListener) context : null;
    }

    @Override
    public void onDetach() {
        // Once detached, the fragment keeps no reference to the old activity and sends it no
        // callback.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the fragment, so the loaded list survives a recreated view.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(StudentsViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_students, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout list = view.findViewById(R.id.ll_select_students);
        ProgressBar progress = view.findViewById(R.id.pb_select_students);
        TextView empty = view.findViewById(R.id.tv_select_students_empty);
        viewModel.getStudentsLiveData().observe(getViewLifecycleOwner(), resource -> {
            // The spinner shows only while loading and is hidden for success and error alike.
            progress.setVisibility(resource.getStatus() == ResourceStatus.LOADING ? View.VISIBLE : View.GONE);
            if (resource.getStatus() == ResourceStatus.SUCCESS) {
                // All three are cleared before refilling. A repeated delivery, such as after the
                // view is recreated, then builds one box per student instead of appending
                // duplicates.
                list.removeAllViews();
                boxes.clear();
                students.clear();
                students.addAll(resource.getData());
                for (BatchStudent student : students) {
                    CheckBox box = new CheckBox(requireContext());
                    box.setText(student.getName());
                    // Every student starts ticked, so the tutor only unticks those to leave out.
                    box.setChecked(true);
                    list.addView(box);
                    boxes.add(box);
                }
                empty.setVisibility(students.isEmpty() ? View.VISIBLE : View.GONE);
            } else if (resource.getStatus() == ResourceStatus.ERROR) {
                // An error keeps the current boxes and only shows a toast.
                showToast(RetrofitException.from(resource.getError()).getErrorMessage());
            }
        });
        view.findViewById(R.id.btn_select_students_done).setOnClickListener(v -> onDone());
        // The request runs only when the LiveData holds nothing yet. Otherwise the observer gets
        // the stored list.
        if (viewModel.getStudentsLiveData().getValue() == null) {
            // Only students with the CURRENT status are requested.
            viewModel.loadStudents(requireArguments().getString(ARG_BATCH_CODE), null, AppConstants.StudentStatus.CURRENT.getValue());
        }
    }

    private void onDone() {
        ArrayList<StudentBaseModel> selected = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            // Unticked boxes are skipped. Index i is also used to look up the student.
            if (!boxes.get(i).isChecked()) continue;
            BatchStudent student = students.get(i);
            StudentBaseModel model = new StudentBaseModel(Integer.valueOf(student.getId()), student.getName(), null);
            // The mobile number is not taken by the constructor and is copied separately.
            model.setMobile(student.getMobile());
            selected.add(model);
        }
        // With, say, three students and none ticked, a toast asks for a pick and nothing is sent.
        // With no students at all, an empty list goes to the listener.
        if (selected.isEmpty() && !students.isEmpty()) {
            showToast(R.string.select_students_pick_one);
        } else if (listener != null) {
            listener.onStudentsSelected(selected);
        }
    }
}
