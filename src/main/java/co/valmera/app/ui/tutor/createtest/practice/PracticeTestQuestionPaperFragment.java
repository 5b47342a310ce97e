/*
 * Collects a practice test's paper files and its marking. Files picked through the system picker
 * are copied into the app's cache and kept as Attachments with a local path and an empty url. The
 * host swaps in uploaded copies through updateAttachment. On Upload, the four fields are parsed.
 * If all are numbers and at least one file is picked, everything goes to the host through
 * QuestionPaperListener, ending with onUploadClicked. The interface's defaults forward each call
 * to a second set of names, and those do nothing by default. A host can override either set.
 */
package co.valmera.app.ui.tutor.createtest.practice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.base.BaseFragment;

/**
 * A practice test's question paper: the files picked from the device and the marking (marks for a
 * correct, a wrong and a skipped answer, number of questions). Upload hands them to the host, which
 * uploads the files and saves the test.
 */
public class PracticeTestQuestionPaperFragment extends BaseFragment {

    /**
     * Matched in onActivityResult so that other results are ignored.
     */
    private static final int REQUEST_PICK_PAPER = 7301;

    /** The host; setting and editing a test name the marks differently, and each answers its own. */
    public interface QuestionPaperListener {
        void setAttachments(ArrayList<Attachment> attachments);

        /**
         * By default this forwards to setCorrectMarks. A host overriding neither one drops the
         * value.
         */
        default void setTotalMarks(double marks) {
            setCorrectMarks(marks);
        }

        default void setNegativeMarks(double marks) {
            setIncorrectMarks(marks);
        }

        default void setPartialMarks(double marks) {
            setSkippedMarks(marks);
        }

        default void setQuestionCount(int count) {
            setTotalQuestions(count);
        }

        /**
         * By default this forwards to uploadAndSubmit, which does nothing unless the host
         * overrides it.
         */
        default void onUploadClicked() {
            uploadAndSubmit();
        }

        /**
         * The default forwards only the url; startValue and endValue are dropped.
         */
        default void openCmsWebview(String url, int startValue, int endValue) {
            openCmsUrl(url);
        }

        /**
         * These empty defaults are what the forwarding methods above end in when the host does not
         * override them.
         */
        default void setCorrectMarks(double marks) {
        }

        default void setIncorrectMarks(double marks) {
        }

        default void setSkippedMarks(double marks) {
        }

        default void setTotalQuestions(int count) {
        }

        default void uploadAndSubmit() {
        }

        default void openCmsUrl(String url) {
        }
    }

    private QuestionPaperListener listener;
    private ArrayList<Attachment> attachments = new ArrayList<>();
    private TextView files;

    /**
     * Starts with no files, 1 mark for a correct answer, 0 for a wrong one and 0 questions. With 0
     * questions the question field stays blank (see setupViews).
     */
    public static PracticeTestQuestionPaperFragment newInstance(BatchBaseModel batch) {
        return newInstance(batch, null, false, 1, null, 1, 0, 0);
    }

    public static PracticeTestQuestionPaperFragment newInstance(BatchBaseModel batch, TestBaseModel test, Boolean isEdit, int editable,
                                                                ArrayList<Attachment> attachments, double correctMarks,
                                                                double incorrectMarks, int totalQuestions) {
        PracticeTestQuestionPaperFragment fragment = new PracticeTestQuestionPaperFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_batch_details", batch);
        args.putParcelableArrayList("PARAM_ATTACHMENTS", attachments);
        args.putDouble("PARAM_CORRECT", correctMarks);
        args.putDouble("PARAM_INCORRECT", incorrectMarks);
        args.putInt("PARAM_QUESTIONS", totalQuestions);
        args.putInt("PARAM_EDITABLE", editable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement QuestionPaperListener makes this cast throw
        // ClassCastException.
        listener = (QuestionPaperListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_practice_question_paper, container, false);
    }

    @Override
    public void setupViews(View view) {
        Bundle args = requireArguments();
        ArrayList<Attachment> given = args.getParcelableArrayList("PARAM_ATTACHMENTS");
        // The list is copied, so files added later do not change the list stored in the arguments.
        if (given != null) attachments = new ArrayList<>(given);
        EditText correct = view.findViewById(R.id.et_correct_marks);
        EditText incorrect = view.findViewById(R.id.et_incorrect_marks);
        EditText skipped = view.findViewById(R.id.et_skipped_marks);
        EditText questions = view.findViewById(R.id.et_question_count);
        files = view.findViewById(R.id.tv_paper_files);
        // A count of 0 or less leaves the field blank, so the tutor has to type one.
        if (args.getInt("PARAM_QUESTIONS") > 0) questions.setText(String.valueOf(args.getInt("PARAM_QUESTIONS")));
        // String.valueOf on a double shows, for example, "1.0" for 1.
        correct.setText(String.valueOf(args.getDouble("PARAM_CORRECT")));
        incorrect.setText(String.valueOf(args.getDouble("PARAM_INCORRECT")));
        // Marks for a skipped answer always start at 0; no argument sets them.
        skipped.setText("0");
        showFiles();
        // Any file type is allowed, and several files can be picked at once.
        view.findViewById(R.id.btn_pick_paper).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_PICK_PAPER));
        view.findViewById(R.id.btn_upload_paper).setOnClickListener(v -> {
            // number gives null for blank or non-numeric text. The question count is parsed as a
            // double and truncated later, so "12.7" becomes 12.
            Double c = number(correct), i = number(incorrect), s = number(skipped), q = number(questions);
            // One bad field or an empty file list stops everything with a single toast, and the
            // host gets no calls.
            if (c == null || i == null || s == null || q == null || attachments.isEmpty()) {
                showToast(R.string.fill_all_fields);
                return;
            }
            // Files and marks are handed over before onUploadClicked, so the host has all of them
            // when it starts uploading.
            listener.setAttachments(attachments);
            listener.setTotalMarks(c);
            listener.setNegativeMarks(i);
            listener.setPartialMarks(s);
            listener.setQuestionCount(q.intValue());
            listener.onUploadClicked();
        });
    }

    private static Double number(EditText field) {
        try {
            // Text is trimmed first. A blank field gives "", which throws NumberFormatException
            // and so becomes null.
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void showFiles() {
        StringBuilder names = new StringBuilder();
        for (Attachment attachment : attachments) names.append(attachment.getFileName()).append('\n');
        // trim removes the last newline. With no files the text becomes empty.
        files.setText(names.toString().trim());
    }

    /** The host's upload reached this file: it replaces the one with the same local path. */
    public void updateAttachment(Attachment attachment) {
        for (int i = 0; i < attachments.size(); i++) {
            // Entries are matched by local path, and every entry with that path is replaced. An
            // update with a null local path matches nothing.
            if (attachment.getLocalPath() != null && attachment.getLocalPath().equals(attachments.get(i).getLocalPath())) {
                attachments.set(i, attachment);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled picker and a missing intent are all ignored.
        if (requestCode != REQUEST_PICK_PAPER || resultCode != Activity.RESULT_OK || data == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // Several picked files arrive as ClipData, and a single file arrives as getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            // The time stamp keeps names apart. Replacing '/' keeps the file directly in the cache
            // directory, so a last segment "document/12" becomes paper_<millis>_document_12. A
            // null segment becomes "null".
            File copy = new File(requireContext().getCacheDir(), "paper_" + System.currentTimeMillis() + "_"
                    + String.valueOf(uri.getLastPathSegment()).replace('/', '_'));
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                // A failed copy deletes the partial file and skips that URI. The remaining URIs
                // are still copied.
                copy.delete();
                Toast.makeText(requireContext(), "Could not add " + uri.getLastPathSegment(), Toast.LENGTH_SHORT).show();
                continue;
            }
            Attachment attachment = new Attachment();
            attachment.setFileName(copy.getName());
            attachment.setLocalPath(copy.getAbsolutePath());
            // The url stays empty until the host's upload replaces this entry through
            // updateAttachment.
            attachment.setUrl("");
            attachments.add(attachment);
        }
        // The file list is redrawn once, after all picked files are handled.
        showFiles();
    }
}
