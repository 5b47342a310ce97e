/*
 * Sends a tutor's announcement from a started background service. Each start request's bundle goes
 * into a Message along with its start id, and a SendNoticeTask processes it on the AsyncTask
 * thread pool. The task calls back through SendNoticeTaskListener. The post methods forward
 * student, batch, multi-batch or mobile notices to the injected SendNoticePresenter, and
 * showNotification reports progress, success or failure on a shared channel. onTaskComplete stops
 * the service for a given start id, and onDestroy detaches the presenter.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.sendservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import androidx.core.content.ContextCompat;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;

import co.valmera.app.di.component.DaggerServiceComponent;
import co.valmera.app.di.module.ServiceModule;
import co.valmera.app.ui.tutor.batch.notices.send.SendNoticePresenter;
import co.valmera.app.ui.tutor.batch.notices.send.SendNoticeTask;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.AnalyticsManager;
import co.valmera.app.utils.ErrorLogger;

import com.google.gson.JsonArray;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

public class SendNewNoticeService extends Service implements SendNoticeTask.SendNoticeTaskListener {

    public static final String TAG = SendNewNoticeService.class.getSimpleName();

    @Inject
    public SendNoticePresenter presenter;

    /**
     * Returning null means clients cannot bind, so the service works only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called from onStartCommand only on API 26 and above. The channel id must equal the one
     * passed to NotificationCompat.Builder in showNotification. Once a channel exists, Android
     * keeps its sound, lights and vibration, so later calls with the same id do not change them.
     */
    @TargetApi(26)
    public final void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("co.valmera.bw.notifications_default", "Default", NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // Builds an android.resource URI that points to the raw sound resource by its id within
        // this package.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.special;
        channel.setSound(Uri.parse(path), audioAttributes);
        // The pattern waits 0 ms, then vibrates for 100 ms.
        channel.setVibrationPattern(new long[]{0, 100});
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every start request. Creating a channel that already exists does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // Injection runs on every start request and replaces presenter. The view is bound before
        // the intent is checked.
        initDependencies();
        presenter.bindView(this);
        // The system passes a null intent when it restarts a sticky service after its process was
        // killed. With nothing to send, only this start id is stopped.
        if (intent == null) {
            stopSelf(startId);
            return START_STICKY;
        }
        Message msg = new Message();
        msg.arg1 = startId;
        // The bundle is null when the extra is absent, and it is passed to the task unchanged.
        Bundle bundle = intent.getBundleExtra("param_bundle");
        msg.setData(bundle);

        // Sends the notice in the background; the start id lets the task stop this request when done
        SendNoticeTask task = new SendNoticeTask(presenter.getDataManager());
        task.setListener(this);
        // The thread pool executor lets several start requests send in parallel instead of queuing
        // on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);

        return START_STICKY;
    }

    public final void initDependencies() {
        ValmeraApplication application = (ValmeraApplication) getApplication();
        DaggerServiceComponent.builder().serviceModule(new ServiceModule(this))
                .applicationComponent(application.getAppComponent()).build().inject(this);
    }


    @Override
    public void onDestroy() {

        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    @Override
    public void postStudentNotice(int id, String noticeText, ArrayList<String> noticeTypes, ArrayList<String> studentIds, ArrayList<String> emailIds, ArrayList<Attachment> attachments, String mobileRegex, JsonArray pendingEmails, boolean isSMS, int tutorId) {
        presenter.sendStudentNotice(id, noticeText, noticeTypes, studentIds, emailIds, attachments, mobileRegex, pendingEmails, isSMS, tutorId);
    }

    @Override
    public File compressFile(File toBeCompressedFile) {
        // Compression is delegated to ErrorLogger, with this service as the context.
        return ErrorLogger.compressImageFile(this, toBeCompressedFile);
    }

    @Override
    public void postMultiBatchNotice(int id, int attachmentIdCounter, ArrayList<String> noticeTypes, ArrayList<String> batchIds, ArrayList<String> courseIds, String noticeText, JsonArray attachmentList, boolean isSMS) {
        presenter.sendMultiBatchNotice(id, attachmentIdCounter, noticeTypes, batchIds, courseIds, noticeText, attachmentList, isSMS);
    }

    @Override
    public void postBatchNotice(int id, ArrayList<BatchBaseModel> batch, ArrayList<String> noticeTypes, ArrayList<String> courseIds, ArrayList<String> folderIds, String noticeText, JsonArray pendingNotices, boolean isSMS) {
        presenter.sendBatchNotice(id, batch, noticeTypes, courseIds, folderIds, noticeText, pendingNotices, isSMS);
    }

    @Override
    public void postMobileNotice(int id, String noticeText, ArrayList<String> noticeTypes, ArrayList<String> batchIds, ArrayList<String> courseIds, String mobileNumbers, JsonArray pendingNotices, boolean isSMS) {
        presenter.sendMobileNotice(id, noticeText, noticeTypes, batchIds, courseIds, mobileNumbers, pendingNotices, isSMS);
    }

    /**
     * notificationCode picks the content: 1 shows ongoing progress, 2 success and 3 error. Any
     * other code sets no text or icon. messageCode is the notification id, so a later call with
     * the same messageCode replaces the progress notification with the result.
     */
    @Override
    public void showNotification(boolean isCache, int notificationCode, int messageCode, ArrayList<BatchBaseModel> batches, ArrayList<String> courseIDs, ArrayList<String> folderIDs, ArrayList<String> mobileNumbers, String noticeText, JsonArray pendingMedias) {
        try {
            NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, "co.valmera.bw.notifications_default");

            androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();

            if (notificationCode == 1) {
                // Displays the progress bar.
                if (isCache) {
                    // Example: 2 pending medias, 1 folder id, 2 course ids and 3 mobile numbers
                    // give the counter "3/6". All four lists must be non-null in this branch.
                    String currentMedia = String.valueOf(pendingMedias.size() + 1);
                    String totalMedia = String.valueOf(folderIDs.size() + courseIDs.size() + mobileNumbers.size());
                    bigTextStyle.bigText(getString(R.string.txt_uploading) + " " + currentMedia + "/" + totalMedia + " - '" + noticeText + "'");
                } else {
                    bigTextStyle.bigText(getString(R.string.sending_announcement) + " - '" + noticeText + "'");
                }

                builder.setSmallIcon(android.R.drawable.stat_sys_upload);
                // Max and progress of 0 with indeterminate set show a moving bar with no
                // percentage. Turning auto-cancel off keeps a tap from clearing it while sending.
                builder.setProgress(0, 0, true);
                builder.setAutoCancel(false);
            } else if (notificationCode == 2) {
                // Displays the completion message in case the upload completes
                // successfully.
                bigTextStyle.bigText(getString(R.string.txt_uploaded) + " - '" + noticeText + "'");

                builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                builder.setAutoCancel(true);
            } else if (notificationCode == 3) {
                bigTextStyle.bigText(getString(R.string.txt_uploading_error) + " - '" + noticeText + "'");

                builder.setSmallIcon(android.R.drawable.stat_notify_error);
                builder.setAutoCancel(true);
            }

            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            // The priority applies below API 26. On newer devices the channel's high importance
            // governs instead.
            builder.setPriority(Notification.PRIORITY_MAX);
            // 0 is NotificationCompat.VISIBILITY_PRIVATE, which hides the notice text on a secure
            // lock screen.
            builder.setVisibility(0);
            builder.setContentTitle(getString(R.string.announcements));
            builder.setStyle(bigTextStyle);

            // Starts the notification
            mNotifyManager.notify(messageCode, builder.build());
        } catch (Exception e) {
            // Any failure, such as a null list in the cache branch, is printed, and that
            // notification is not posted.
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(int id) {
        // stopSelf(int) stops the service only when id is the latest start id. An earlier task
        // finishing does not end the service while a newer request is still running.
        stopSelf(id);
    }

    /**
     * Initialises the analytics manager on each call. It always logs the generic add event, and
     * for non-SMS notices it also records a second event through both logEvent and trackEvent.
     */
    public void logAnnouncementAdded(boolean isSMS) {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.init(this);
        AppConstants.logEvent("Announcement Add");
        if (!isSMS) {
            AppConstants.logEvent("Announcement add non sms");
            AppConstants.trackEvent(this, "Announcement add non sms");
        }

    }

    /**
     * Same steps as logAnnouncementAdded, with the multi-batch event names.
     */
    public void logMultiAnnouncementAdded(boolean isSMS) {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.init(this);
        AppConstants.logEvent("Multi Announcement Add");
        if (!isSMS) {
            AppConstants.logEvent("Multi Announcement add non sms");
            AppConstants.trackEvent(this, "Multi Announcement add non sms");
        }
    }
}
