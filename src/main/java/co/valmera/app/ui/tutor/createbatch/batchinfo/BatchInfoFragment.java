package co.valmera.app.ui.tutor.createbatch.batchinfo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.ui.base.BaseFragment;

/**
 * Step one of creating a batch: its name and subject. Next hands the edited model to the screen,
 * which must implement BatchInfoListener.
 */
public class BatchInfoFragment extends BaseFragment {

    /** The step's fragment tag. */
    public static final String h = "BatchInfoFragment";

    private static final String ARG_BATCH = "ARG_BATCH";
    private static final String ARG_EDIT = "ARG_EDIT";
    private static final String ARG_DUPLICATE = "ARG_DUPLICATE";
    private static final int MIN_NAME_LENGTH = 3;

    /** What step one tells its screen. */
    public interface BatchInfoListener {
        void onBatchInfoNext(BatchBaseModel batchBaseModel);
    }

    private BatchInfoListener listener;
    private BatchBaseModel batch;

    /** isEdit: an existing batch is edited (the button reads Save); isDuplicate: a copy is made (Next). */
    public static BatchInfoFragment i8(BatchBaseModel batch, boolean isEdit, boolean isDuplicate) {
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
        batch = requireArguments().getParcelable(ARG_BATCH);
        if (batch == null) batch = new BatchBaseModel();
        EditText name = view.findViewById(R.id.et_batch_name);
        EditText subject = view.findViewById(R.id.et_batch_subject);
        Button next = view.findViewById(R.id.btn_batch_info_next);
        name.setText(batch.getName());
        subject.setText(batch.getSubject());
        boolean twoSteps = requireArguments().getBoolean(ARG_DUPLICATE);
        next.setText(requireArguments().getBoolean(ARG_EDIT) ? R.string.save : twoSteps ? R.string.batch_info_next : R.string.create_batch);
        next.setOnClickListener(v -> {
            String typedName = name.getText().toString().trim();
            if (typedName.isEmpty()) {
                showToast(R.string.batch_info_enter_name);
            } else if (typedName.length() < MIN_NAME_LENGTH) {
                showToast(R.string.batch_info_name_too_short);
            } else if (listener != null) {
                batch.setName(typedName);
                batch.setSubject(subject.getText().toString().trim());
                listener.onBatchInfoNext(batch);
            }
        });
    }
}
