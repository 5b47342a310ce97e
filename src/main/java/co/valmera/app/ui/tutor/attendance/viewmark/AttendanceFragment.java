/*
 * Shows the attendance list for one batch and class in a RecyclerView and lets a tutor see a
 * student's rating and feedback and edit a remark in a bottom sheet. The host activity must
 * implement ActionListener, which onAttach checks. onCreateView binds the views, injects
 * dependencies and attaches the presenter. initViews reads the arguments and builds the adapter,
 * and setAttendanceList then fills that adapter. A host reads the adapter's items and asks the
 * presenter to turn them into JSON for marking or updating attendance. The update call also
 * receives the list stored by setAttendanceList or updateAttendanceItems.
 */
package co.valmera.app.ui.tutor.attendance.viewmark;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.valmera.app.R;
import co.valmera.app.data.model.attendance.AttendanceItem;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.tutor.attendance.mark.AttendancePresenter;
import co.valmera.app.ui.tutor.attendance.mark.AttendanceView;
import co.valmera.app.utils.ErrorLogger;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;

import java.util.ArrayList;

import javax.inject.Inject;

public class AttendanceFragment extends BaseFragment
        implements AttendanceView, AttendanceAdapter.AttendanceAdapterListener {

    public static final String TAG = AttendanceFragment.class.getSimpleName();

    @Inject
    public AttendancePresenter<AttendanceView> attendancePresenter;

    @BindView(R.id.rv_attendance)
    public RecyclerView rv_attendance;

    @BindView(R.id.tv_no_items)
    public TextView tv_no_items;

    public AttendanceAdapter adapter;
    public boolean hasAttendancePermission;
    public ActionListener listener;
    public BottomSheetDialog bottomSheet;
    /**
     * Set from ErrorLogger.deepCopy of the loaded list or of the adapter's current items, and
     * handed to getUpdateAttendanceJson next to the adapter's live items.
     */
    public ArrayList<AttendanceItem> attendanceItems;
    public int batchId;
    public int classId;

    /**
     * These argument keys must match the ones initViews reads. A key that does not match reads
     * back as the default, false or 0.
     */
    public static AttendanceFragment newInstance(boolean permission, int batchId, int classId) {
        AttendanceFragment fragment = new AttendanceFragment();
        Bundle args = new Bundle();
        args.putBoolean("param_attendance_permission", permission);
        args.putInt("PARAM_BATCH_ID", batchId);
        args.putInt("PARAM_CLASS_ID", classId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onErrorMessage(String message) {
    }

    /**
     * Needs the adapter that initViews creates. The adapter gets the caller's list, while
     * attendanceItems takes ErrorLogger.deepCopy of it. The empty-state label shows only when the
     * adapter reports zero items after the update.
     */
    public void setAttendanceList(ArrayList<AttendanceItem> attendanceItemList, boolean isFeedbackEnabled) {
        attendanceItems = ErrorLogger.deepCopy(attendanceItemList);
        adapter.setFeedbackEnabled(isFeedbackEnabled);
        adapter.setAttendanceList(attendanceItemList);
        if (adapter.getItemCount() == 0) {
            tv_no_items.setVisibility(View.VISIBLE);
        } else {
            tv_no_items.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreateView with the inflated layout. The unbinder goes to the base class, and
     * attachView lets the presenter call back into this fragment as AttendanceView.
     */
    public final void setupView(View view) {
        setUnBinder(ButterKnife.bind(this, view));
        getFragmentComponent().inject(this);
        attendancePresenter.attachView(this);
    }

    private void onCloseClicked(View view) {
        bottomSheet.dismiss();
    }

    @Override
    public void initViews(View view) {
        // getArguments() holds these keys when the fragment is built through newInstance. A
        // missing key gives false or 0.
        hasAttendancePermission = getArguments().getBoolean("param_attendance_permission");
        batchId = getArguments().getInt("PARAM_BATCH_ID");
        classId = getArguments().getInt("PARAM_CLASS_ID");
        rv_attendance.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with an empty list and receives the permission flag. This fragment is
        // its listener, so remark taps reach onRemarkClick.
        adapter = new AttendanceAdapter(getActivity(), new ArrayList<>(), hasAttendancePermission, this);
        rv_attendance.setAdapter(adapter);

    }

    /**
     * Builds a new dialog on every call and stores it in bottomSheet, which onCloseClicked and
     * onRemarkUpdated dismiss.
     */
    public final void showRemarkSheet(AttendanceItem attendanceItem) {
        bottomSheet = new BottomSheetDialog(getActivity());
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.layout_bottomsheet_attendance_remark, null);

        TextView tv_rating = sheetView.findViewById(R.id.tv_rating);
        EditText et_remark = sheetView.findViewById(R.id.et_remark);
        Button btn_save = sheetView.findViewById(R.id.btn_bottom_sheet_save);
        TextView tv_title = sheetView.findViewById(R.id.tv_student_feedback);
        RatingBar rb_feedback = sheetView.findViewById(R.id.rb_feedback);
        View iv_close = sheetView.findViewById(co.valmera.app.R.id.iv_close);
        iv_close.setOnClickListener(view -> onCloseClicked(view));

        // The rating bar is display only. A null rating swaps it for the "not updated" text. A
        // rating of 3.7 is cut by intValue to 3 stars.
        rb_feedback.setEnabled(false);
        if (attendanceItem.getRating() == null) {
            tv_rating.setVisibility(View.VISIBLE);
            tv_rating.setText(R.string.feedback_not_updated);
            rb_feedback.setVisibility(View.GONE);
        } else {
            tv_rating.setVisibility(View.GONE);
            rb_feedback.setVisibility(View.VISIBLE);
            rb_feedback.setRating(attendanceItem.getRating().intValue());
        }

        if (attendanceItem.getFeedback() != null) {
            tv_title.setText(attendanceItem.getFeedback());
        } else {
            tv_title.setText(R.string.not_available);
        }

        if (attendanceItem.getRemark() != null) {
            et_remark.setText(attendanceItem.getRemark());
        }

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty remark shows a toast and keeps the sheet open. An item with a real
                // attendance id sends the remark, batchId and classId through the presenter, and
                // the result comes back in onRemarkUpdated. Id -1 marks attendance that is not yet
                // saved.
                if (et_remark.getText() != null && !et_remark.getText().toString().isEmpty()) {
                    if (attendanceItem.getAttendaceId() != -1) {
                        bottomSheet.dismiss();
                        attendancePresenter.updateRemark(attendanceItem.getStudentId(), attendanceItem.getAttendaceId(), et_remark.getText().toString(), batchId, classId);
                    } else {
                        // Attendance not saved yet: keep the remark on the local item only
                        attendanceItem.setRemark(et_remark.getText().toString());
                        adapter.updateItem(attendanceItem);
                        bottomSheet.dismiss();
                    }
                } else {
                    Toast.makeText(getBaseActivity(), R.string.please_provide_remark, Toast.LENGTH_LONG).show();
                }
            }
        });

        bottomSheet.setContentView(sheetView);
        bottomSheet.show();
        // The id is the Material bottom sheet container inside the dialog. Forcing the expanded
        // state shows the whole sheet at once instead of a peek height.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) bottomSheet.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Resets the stored list to the adapter's current items, so later update JSON is built against
     * this state.
     */
    public void updateAttendanceItems() {
        attendanceItems = ErrorLogger.deepCopy(adapter.getItems());
    }

    /**
     * Presenter callback after the remark is saved on the server. It tells the host through
     * listener, which becomes null after onDetach.
     */
    @Override
    public void onRemarkUpdated() {
        Toast.makeText(getBaseActivity(), R.string.remark_updated_successfully, Toast.LENGTH_LONG).show();
        listener.onRemarkSaved();
        bottomSheet.dismiss();
    }

    @Override
    public void onRemarkClick(AttendanceItem attendanceItem) {
        showRemarkSheet(attendanceItem);
    }

    public AttendanceAdapter getAdapterView() {
        return adapter;
    }

    public interface ActionListener {
        void onRemarkSaved();
    }

    public boolean hasItems() {
        return adapter.getItemCount() > 0;
    }

    public ArrayList<AttendanceItem> getItems() {
        return adapter.getItems();
    }

    /**
     * Builds the JSON from the adapter's items alone, with no stored list.
     */
    public JsonArray getMarkAttendanceObservable() {
        return (attendancePresenter.getMarkAttendanceJson(adapter.getItems()));
    }

    public JsonArray getUpdateAttendanceObservable() {
        return attendancePresenter.getUpdateAttendanceJson(adapter.getItems(), attendanceItems);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement ActionListener, because
        // onRemarkUpdated calls listener without a null check.
        if (context instanceof ActionListener) {
            listener = (ActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_attendance, container, false);
        setupView(v);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
