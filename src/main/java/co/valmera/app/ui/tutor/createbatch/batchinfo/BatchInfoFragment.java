/*
 * Runs the first step of a batch form in a fragment. newInstance packs the batch and two flags
 * into arguments, and onViewCreated reads them back, fills the name and subject fields and chooses
 * the button label. Tapping the subject fetches the subjects list and opens SelectActivity with
 * it, and the result writes the picked subject's id and name into the batch. Next checks the
 * trimmed name and, if the host activity implements BatchInfoListener, writes name and subject
 * into the batch and passes it on. Requests are held in one CompositeDisposable that is cleared
 * when the view goes.
 */
package co.valmera.app.ui.tutor.createbatch.batchinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectApi;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Step one of creating a batch: its name and subject. Next hands the edited model to the screen,
 * which must implement BatchInfoListener.
 */
public class BatchInfoFragment extends BaseFragment {

    /** The step's fragment tag. */
    public static final String TAG = "BatchInfoFragment";

    private static final String ARG_BATCH = "ARG_BATCH";
    private static final String ARG_EDIT = "ARG_EDIT";
    private static final String ARG_DUPLICATE = "ARG_DUPLICATE";
    /**
     * Length is counted after trimming, so ab followed by a space is refused and abc is accepted.
     */
    private static final int MIN_NAME_LENGTH = 3;

    /** What step one tells its screen. */
    public interface BatchInfoListener {
        void onBatchInfoNext(BatchBaseModel batchBaseModel);
    }

    /**
     * Matched in onActivityResult to tell the subject picker's result apart.
     */
    private static final int REQUEST_SUBJECT = 512;

    private BatchInfoListener listener;
    private BatchBaseModel batch;
    private EditText subject;
    @Inject public DataManager dataManager;
    @Inject public SchedulerProvider schedulerProvider;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** isEdit: an existing batch is edited (the button reads Save); isDuplicate: a copy is made (Next). */
    public static BatchInfoFragment newInstance(BatchBaseModel batch, boolean isEdit, boolean isDuplicate) {
        BatchInfoFragment fragment = new BatchInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_BATCH, batch);
        args.putBoolean(ARG_EDIT, isEdit);
        args.putBoolean(ARG_DUPLICATE, isDuplicate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener leaves it null, and Next then does nothing
        // once the name is valid.
        listener = context instanceof BatchInfoListener ? (BatchInfoListener) context : null;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_batch_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no batch argument an empty model is used, so the fields start blank.
        batch = requireArguments().getParcelable(ARG_BATCH);
        if (batch == null) batch = new BatchBaseModel();
        EditText name = view.findViewById(R.id.et_batch_name);
        // Injection happens here, before any click can reach pickSubject, which needs dataManager
        // and schedulerProvider.
        getActivityComponent().inject(this);
        subject = view.findViewById(R.id.et_batch_subject);
        // The subject is picked from the tutor's subjects (SelectActivity), where a new one can be added.
        subject.setFocusable(false);
        subject.setOnClickListener(v -> pickSubject());
        Button next = view.findViewById(R.id.btn_batch_info_next);
        name.setText(batch.getName());
        subject.setText(batch.getSubject());
        boolean twoSteps = requireArguments().getBoolean(ARG_DUPLICATE);
        // Edit wins: editing shows Save whatever the duplicate flag says. Otherwise a duplicate
        // shows Next and a new batch shows the create label.
        next.setText(requireArguments().getBoolean(ARG_EDIT) ? R.string.save : twoSteps ? R.string.batch_info_next : R.string.create_batch);
        next.setOnClickListener(v -> {
            String typedName = name.getText().toString().trim();
            if (typedName.isEmpty()) {
                showToast(R.string.batch_info_enter_name);
            } else if (typedName.length() < MIN_NAME_LENGTH) {
                showToast(R.string.batch_info_name_too_short);
            } else if (listener != null) {
                batch.setName(typedName);
                // The subject text is saved trimmed as shown, and its id changes only through the
                // picker.
                batch.setSubject(subject.getText().toString().trim());
                listener.onBatchInfoNext(batch);
            }
        });
    }

    private void pickSubject() {
        // The picker opens only after the list arrives. On failure the error message is shown and
        // nothing opens.
        disposables.add(dataManager.api(SelectApi.class).items(dataManager.bearer(), "subjects")
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(answer -> {
                    Intent intent = new Intent(requireContext(), SelectActivity.class)
                            .putExtra("param_add_option_type", AppConstants.AddOptionType.Subject)
                            .putExtra("param_add_option_id", batch.getCourseId())
                            .putExtra("param_batch_id", batch.getBatchId())
                            .putParcelableArrayListExtra("param_selectable_list", answer.getData());
                    // The current subject is passed as preselected only when its id is above 0.
                    if (batch.getSubjectId() > 0) intent.putExtra("param_selected_item", (Selectable) new NameId(batch.getSubjectId(), batch.getSubject()));
                    startActivityForResult(intent, REQUEST_SUBJECT);
                }, error -> showErrorMessage(co.valmera.app.data.network.retrofit.RetrofitException.from(error).getErrorMessage())));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no result intent nothing is picked, so the check below fails and the subject stays
        // as it was. A cancelled pick leaves it unchanged the same way.
        Selectable picked = data == null ? null : data.getParcelableExtra("param_selected_item");
        if (requestCode == REQUEST_SUBJECT && resultCode == android.app.Activity.RESULT_OK && picked != null) {
            batch.setSubjectId(picked.getItemId());
            batch.setSubject(picked.getItemName());
            subject.setText(picked.getItemName());
        }
    }

    @Override
    public void onDestroyView() {
        // clear disposes pending requests so their callbacks cannot start the picker for a gone
        // view. It still keeps the container usable when the view is made again.
        disposables.clear();
        super.onDestroyView();
    }
}
