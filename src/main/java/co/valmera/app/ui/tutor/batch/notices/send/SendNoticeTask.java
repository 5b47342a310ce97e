/*
 * Sends one notice off the main thread in two stages. doInBackground reads the request's id and
 * Bundle from the first Message. It then uploads each attachment that has a local path,
 * compressing images through the listener first, and collects the url, name and type of every
 * attachment. onPostExecute shows notification 1 and then routes by PARAM_KIND to one of the
 * listener's post methods. A null array means an upload failed, and the task ends with
 * notification 3 instead. The listener must be set before execute, because doInBackground already
 * calls it for images.
 */
package co.valmera.app.ui.tutor.batch.notices.send;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;

/**
 * Sends one announcement in the background: the Message's arg1 is the request's id, its data the
 * announcement (the PARAM_ keys below). Attachments still on the device are uploaded first (images
 * compressed by the listener); then the listener posts the announcement by its kind (KIND_BATCH,
 * KIND_MULTI_BATCH, KIND_STUDENT or KIND_MOBILE). A failed upload ends the request with an error
 * notification.
 */
public class SendNoticeTask extends AsyncTask<Message, Void, JsonArray> {

    public static final String PARAM_KIND = "param_notice_kind";
    public static final String PARAM_TEXT = "param_notice_text";
    public static final String PARAM_NOTICE_TYPES = "param_notice_types";
    public static final String PARAM_BATCHES = "param_batches";
    public static final String PARAM_BATCH_IDS = "param_batch_ids";
    public static final String PARAM_COURSE_IDS = "param_course_ids";
    public static final String PARAM_FOLDER_IDS = "param_folder_ids";
    public static final String PARAM_STUDENT_IDS = "param_student_ids";
    public static final String PARAM_MOBILE_NUMBERS = "param_mobile_numbers";
    public static final String PARAM_ATTACHMENTS = "param_attachments";
    public static final String PARAM_IS_SMS = "param_is_sms";

    public static final String KIND_BATCH = "BATCH";
    public static final String KIND_MULTI_BATCH = "MULTI_BATCH";
    public static final String KIND_STUDENT = "STUDENT";
    public static final String KIND_MOBILE = "MOBILE";

    /** What the task needs from the service that runs it. */
    public interface SendNoticeTaskListener {
        void postStudentNotice(int id, String noticeText, ArrayList<String> noticeTypes, ArrayList<String> studentIds, ArrayList<String> emailIds, ArrayList<Attachment> attachments, String mobileRegex, JsonArray pendingEmails, boolean isSMS, int tutorId);

        File compressFile(File toBeCompressedFile);

        void postMultiBatchNotice(int id, int attachmentIdCounter, ArrayList<String> noticeTypes, ArrayList<String> batchIds, ArrayList<String> courseIds, String noticeText, JsonArray attachmentList, boolean isSMS);

        void postBatchNotice(int id, ArrayList<BatchBaseModel> batch, ArrayList<String> noticeTypes, ArrayList<String> courseIds, ArrayList<String> folderIds, String noticeText, JsonArray pendingNotices, boolean isSMS);

        void postMobileNotice(int id, String noticeText, ArrayList<String> noticeTypes, ArrayList<String> batchIds, ArrayList<String> courseIds, String mobileNumbers, JsonArray pendingNotices, boolean isSMS);

        /**
         * The codes used here and in SendNoticePresenter are 1 when sending begins, 2 on success
         * and 3 on failure.
         */
        void showNotification(boolean isCache, int notificationCode, int messageCode, ArrayList<BatchBaseModel> batches, ArrayList<String> courseIDs, ArrayList<String> folderIDs, ArrayList<String> mobileNumbers, String noticeText, JsonArray pendingMedias);

        void onTaskComplete(int id);
    }

    private final DataManager dataManager;
    private SendNoticeTaskListener listener;
    /**
     * id and bundle are written in doInBackground and read in onPostExecute.
     */
    private int id;
    private Bundle bundle;

    public SendNoticeTask(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void setListener(SendNoticeTaskListener listener) {
        this.listener = listener;
    }

    private ArrayList<String> list(String key) {
        // A missing key yields a new empty list.
        ArrayList<String> list = bundle.getStringArrayList(key);
        return list == null ? new ArrayList<>() : list;
    }

    private String text() {
        return bundle.getString(PARAM_TEXT, "");
    }

    /** Uploads the attachments still on the device; null when one fails. */
    @Override
    protected JsonArray doInBackground(Message... messages) {
        // Only the first Message is read.
        id = messages[0].arg1;
        bundle = messages[0].getData() == null ? new Bundle() : messages[0].getData();
        ArrayList<Attachment> attachments = bundle.getParcelableArrayList(PARAM_ATTACHMENTS);
        JsonArray uploaded = new JsonArray();
        // Without an attachments key the result is an empty array, so the notice is still sent.
        if (attachments == null) return uploaded;
        try {
            for (Attachment attachment : attachments) {
                // Attachments without a local path keep their existing url and are not uploaded.
                if (attachment.getLocalPath() != null && !attachment.getLocalPath().isEmpty()) {
                    File file = new File(attachment.getLocalPath());
                    if (attachment.getMimeType() != null && attachment.getMimeType().startsWith("image/")) {
                        // Only image types go through compressFile, which runs on this background
                        // thread.
                        file = listener.compressFile(file);
                    }
                    JsonObject body = new JsonObject();
                    body.addProperty("fileName", attachment.getFileName());
                    body.addProperty("mimeType", attachment.getMimeType());
                    // The whole file is read into memory and sent as base64 without line breaks.
                    body.addProperty("content", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
                    // blockingGet waits on this background thread. A missing data or url field
                    // throws and ends up in the catch below.
                    attachment.setUrl(dataManager.api(NoticesApi.class).upload(dataManager.bearer(), body).blockingGet()
                            .getData().get("url").getAsString());
                }
                // Every attachment, uploaded or not, adds one url, fileName and mimeType entry, in
                // list order.
                JsonObject item = new JsonObject();
                item.addProperty("url", attachment.getUrl());
                item.addProperty("fileName", attachment.getFileName());
                item.addProperty("mimeType", attachment.getMimeType());
                uploaded.add(item);
            }
        } catch (Exception e) {
            // One failed attachment discards the whole array.
            return null;
        }
        return uploaded;
    }

    @Override
    protected void onPostExecute(JsonArray attachments) {
        ArrayList<BatchBaseModel> batches = bundle.getParcelableArrayList(PARAM_BATCHES);
        if (batches == null) batches = new ArrayList<>();
        // Code 1 is shown before the outcome is known.
        listener.showNotification(false, 1, id, batches, list(PARAM_COURSE_IDS), list(PARAM_FOLDER_IDS),
                list(PARAM_MOBILE_NUMBERS), text(), new JsonArray());
        // On failure nothing is posted, but onTaskComplete still runs.
        if (attachments == null) {
            listener.showNotification(false, 3, id, batches, list(PARAM_COURSE_IDS), list(PARAM_FOLDER_IDS),
                    list(PARAM_MOBILE_NUMBERS), text(), new JsonArray());
            listener.onTaskComplete(id);
            return;
        }
        boolean isSms = bundle.getBoolean(PARAM_IS_SMS);
        // A missing or unknown kind is sent as a batch notice.
        switch (bundle.getString(PARAM_KIND, KIND_BATCH)) {
            case KIND_MULTI_BATCH:
                listener.postMultiBatchNotice(id, attachments.size(), list(PARAM_NOTICE_TYPES), list(PARAM_BATCH_IDS), list(PARAM_COURSE_IDS), text(), attachments, isSms);
                break;
            case KIND_STUDENT:
                // The student route gets Attachment objects that carry only their url, alongside
                // the full array.
                ArrayList<Attachment> sent = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++) {
                    Attachment attachment = new Attachment();
                    attachment.setUrl(attachments.get(i).getAsJsonObject().get("url").getAsString());
                    sent.add(attachment);
                }
                // The route is given an empty email list, a null mobileRegex and -1 as tutorId.
                listener.postStudentNotice(id, text(), list(PARAM_NOTICE_TYPES), list(PARAM_STUDENT_IDS), new ArrayList<>(), sent, null, attachments, isSms, -1);
                break;
            case KIND_MOBILE:
                // The numbers are joined with commas, so ["111","222"] becomes "111,222", which
                // sendMobileNotice splits again.
                listener.postMobileNotice(id, text(), list(PARAM_NOTICE_TYPES), list(PARAM_BATCH_IDS), list(PARAM_COURSE_IDS),
                        String.join(",", list(PARAM_MOBILE_NUMBERS)), attachments, isSms);
                break;
            default:
                listener.postBatchNotice(id, batches, list(PARAM_NOTICE_TYPES), list(PARAM_COURSE_IDS), list(PARAM_FOLDER_IDS), text(), attachments, isSms);
        }
    }
}
