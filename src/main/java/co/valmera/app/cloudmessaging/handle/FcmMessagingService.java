/*
 * Receives Firebase Cloud Messaging pushes and either hands each one to the analytics, engagement
 * or support library that claims it, or builds and posts a system notification itself. onCreate
 * injects the DataManager and creates the default notification channel before any message is
 * handled. For the app's own messages, onMessageReceived turns the data map into a JSONObject. It
 * then maps "new push" payloads onto GenericPushModel for showNewPushNotification, and sends every
 * other type to showLegacyNotification. Both builders substitute placeholders, choose a
 * big-picture or big-text style, attach a PendingIntent from buildPendingIntent and post with a
 * time-based id, while recording the push type and title in pushData, which each message resets.
 */
package co.valmera.app.cloudmessaging.handle;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.pushNotification.GenericPushModel;
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity;
import co.valmera.app.ui.tutor.grow.common.MarketingCollateralActivity;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webengage.sdk.android.WebEngage;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.manager.SessionExpiredEvent;
import co.valmera.app.di.component.DaggerServiceComponent;
import co.valmera.app.di.module.ServiceModule;
import co.valmera.app.data.network.config.OrgConfig;
import co.valmera.app.utils.AnalyticsManager;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DeepLinkHandler;
import co.valmera.app.utils.ErrorLogger;
import co.valmera.app.utils.StringUtils;

import com.clevertap.android.sdk.CleverTapAPI;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.lang.reflect.Type;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessagingService extends FirebaseMessagingService {

    /**
     * Filled by injectDependencies during onCreate and null before it, yet every message path
     * dereferences it.
     */
    @Inject public DataManager dataManager;

    /**
     * onMessageReceived replaces this with a new map per message, and both notification builders
     * put "pushTitle" into it, so they must only run after onMessageReceived has created it.
     */
    public HashMap<String, Object> pushData = null;

    @TargetApi(Build.VERSION_CODES.O)
    public final void createChannel(String notificationChannelName, String notificationChannelID) {
        // NotificationChannel does not exist below API 26, so this runtime check does the
        // guarding; @TargetApi only silences lint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // Creating/Getting an instance of NotificationManager that would create the channel
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 1. Creating a new NotificationChannel for oreo devices and later
        NotificationChannel mChannel =
                new NotificationChannel(
                        notificationChannelID,
                        notificationChannelName,
                        NotificationManager.IMPORTANCE_HIGH);
        // On Android 8.0 and later, a channel's lights, vibration and sound are fixed once it is
        // created, and recreating it with the same ID does not change them. Edits here only reach
        // installs where the channel does not exist yet.
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);

        //2. Adding notification sound, if any
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        mChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + this.getPackageName() + "/" + R.raw.notification_audio), audioAttributes);

        //3. Assigning the channel to the NotificationManager (Oreo
        // and later devices cannot deliver notifications  without an associated channel)
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public final int getNotificationIcon() {
        // Lollipop and later draw the small icon as a white silhouette, so they get the monochrome
        // drawable, and older versions get the launcher icon.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.ic_notification : R.mipmap.ic_launcher;
    }


    /**
     * The whole payload travels as one JSON string extra, so the landing activity can read any
     * field from it.
     */
    public final Intent buildLandingIntent(String json) {
        Intent intent = new Intent(this, NotificationLandingActivity.class);
        intent.putExtra("param_json_object", json);
        // NEW_TASK is needed because the activity starts from a service context, and CLEAR_TOP
        // reuses an existing landing activity by removing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Builds the manifest parent chain followed by the collateral screen. The intent at index 0
     * gets the tab name, and the intent at index 1 gets the screen position and category from
     * paramOne and paramTwo. A null model leaves only the tab extra.
     */
    public final PendingIntent buildMarketingPendingIntent(DeeplinkModel deeplinkModel){
        Intent intent = new Intent(this, MarketingCollateralActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);

        try {
            // The local intent now refers to the stack's root intent. The collateral intent
            // created above is edited only through index 1.
            intent = stackBuilder.editIntentAt(0);
            intent.putExtra("PARAM_TAB_NAME", "SCREEN_GROW");
            if (deeplinkModel != null) {
                if (deeplinkModel.getParamOne() != null){
                    stackBuilder.editIntentAt(1).putExtra("PARAM_SCREEN_POSITION", deeplinkModel.getParamOne());
                }

                if (deeplinkModel.getParamTwo() != null){
                    stackBuilder.editIntentAt(1).putExtra("PARAM_CATEGORY_INFO", deeplinkModel.getParamTwo());
                }
            }
        } catch (NullPointerException npe) {
            // A NullPointerException while filling extras is logged, and the PendingIntent is
            // still returned with whatever extras were set.
            ErrorLogger.logException(npe);
        }
        // The time-based request code gives each marketing notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT keeps the extras of earlier ones still on screen.
        return stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * String.replace swaps every occurrence, so "Hi {userName}, {userName}" with user name X
     * becomes "Hi X, X". A null input returns null, so callers can pass optional fields straight
     * in.
     */
    public final String replacePlaceholders(String string) {
        if (string == null) {
            return null;
        }
        if (string.contains("{userName}")) {
            string = string.replace("{userName}", dataManager.getUserName());
        }
        if (string.contains("{orgName}")) {
            string = string.replace("{orgName}", dataManager.getOrganizationDetails().getOrgName());
        }
        return string;
    }

    /**
     * Tapping a marketing-collateral deeplink opens the collateral screen with its back stack, and
     * any other payload opens the landing activity carrying the full JSON.
     */
    public final PendingIntent buildPendingIntent(JSONObject json){

        if(isMarketingCollateralDeeplink(json)) {
            DeeplinkModel deeplinkModel = null;
            try {

                String deeplinkInfo = json.getString("deeplink");
                Gson gson = new Gson();
                // If the deeplink string cannot be read, the model stays null and the collateral
                // intent is built with only its tab extra.
                deeplinkModel = gson.fromJson(deeplinkInfo, DeeplinkModel.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return buildMarketingPendingIntent(deeplinkModel);
        } else {
            Intent intent = buildLandingIntent(json.toString());
            // The request code is chosen the same way as on the marketing path, so taps on
            // different notifications do not share extras.
            return PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        }

    }

    /**
     * Returns true only when "deeplink" parses into a model whose screen equals
     * "SCREEN_MARKETING_COLLATERAL", matching case. Any exception, such as malformed JSON or a
     * null screen, is swallowed and gives false, which sends the payload to the landing activity.
     */
    public final boolean isMarketingCollateralDeeplink(JSONObject intercomRespJsonObject){
        DeeplinkModel deeplinkModel = null;
        try {
            if(intercomRespJsonObject.has("deeplink")){
                String deeplinkInfo = intercomRespJsonObject.getString("deeplink");
                Gson gson = new Gson();
                deeplinkModel = gson.fromJson(deeplinkInfo, DeeplinkModel.class);
                if(deeplinkModel.getScreen().equals("SCREEN_MARKETING_COLLATERAL")){
                    return true;
                }
            }
        } catch (Exception e){}
        return false;
    }

    public void refreshUserData(){
        // Clears the stored user data first, then sets the user state to the organisation's
        // default.
        dataManager.resetUserData();
        dataManager.updateUserState(OrgConfig.Companion.getDefaultState());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection must come first, because dataManager is null until it runs.
        injectDependencies();
        dataManager.attachContext(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel here means it exists before the first notification is built on
            // 8.0 and later.
            createChannel("Default", "co.valmera.bw.notifications_default");
        }
    }


    public final void injectDependencies() {
        // Requires the application object to be a ValmeraApplication. Otherwise the cast throws.
        DaggerServiceComponent.builder().serviceModule(new ServiceModule(this))
                .applicationComponent(((ValmeraApplication) getApplication()).getAppComponent()).build().inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        pushData = new HashMap<>();
        // Only messages with data from a logged-in user go through library routing. Everything
        // else falls to the unregistered-user branch below.
        if (remoteMessage.getData().size() > 0 && dataManager.isUserLoggedIn()) {
            String userId = dataManager.getUserId();
            // The user ID is stored statically before routing, so deeplink handling elsewhere can
            // read it.
            DeepLinkHandler.setUserId(userId);
            IntercomPushClient intercomPushClient = new IntercomPushClient();


            // The branches are tried in order and the first library that claims the message
            // handles it exclusively, with CleverTap checked first.
            if (AnalyticsManager.getInstance().canHandle(remoteMessage)) {
                dataManager.saveNotificationData(remoteMessage.getData());
                CleverTapAPI.createNotification(getApplicationContext(), AnalyticsManager.getInstance().getExtras(remoteMessage));
            } else if ("webengage".equals(remoteMessage.getData().get("source"))) {
                WebEngage.get().receive(remoteMessage.getData());
            } else if(intercomPushClient.isIntercomPush(remoteMessage.getData())){
                intercomPushClient.handlePush(this.getApplication(), remoteMessage.getData());
            } else if (Freshchat.isFreshchatNotification(remoteMessage)) {
                Freshchat.handleFcmMessage(this, remoteMessage);
            } else {
                // Every data entry becomes a string value in the JSONObject, including
                // numeric-looking ones.
                JSONObject data = new JSONObject(remoteMessage.getData());
                pushData.put("pushType", data.optString("type"));
                // optString returns "" for a missing "type", so payloads without a type go to the
                // legacy builder.
                if (data.optString("type").equals(AppConstants.NotificationType.NEW_PUSH.getValue())) {
                    Type type = new TypeToken<GenericPushModel>() {}.getType();
                    GenericPushModel genericPushModel = new Gson().fromJson(data.toString(), type);
                    genericPushModel.setTitleText(replacePlaceholders(genericPushModel.getTitleText()));
                    genericPushModel.setContentText(replacePlaceholders(genericPushModel.getContentText()));
                    // Non-promotional pushes are always saved and shown. Promotional ones are
                    // saved and shown only when the organisation has promotional notifications on,
                    // and are otherwise dropped without being saved.
                    if (genericPushModel.getIsPromotional() == AppConstants.YesNo.NO.getValue()) {
                        dataManager.saveNotificationData(remoteMessage.getData());
                        showNewPushNotification(genericPushModel, data);
                    } else if (dataManager.getOrganizationDetails().getIsPromotionalNotificationsOn() == AppConstants.YesNo.YES.getValue()) {
                        dataManager.saveNotificationData(remoteMessage.getData());
                        showNewPushNotification(genericPushModel, data);
                    }
                } else {
                    dataManager.saveNotificationData(remoteMessage.getData());
                    showLegacyNotification(data);
                }
            }
        }else {
            try{
                JSONObject data = new JSONObject(remoteMessage.getData());
                 // This branch also runs for a logged-in user whose message has no data. The map
                 // is then empty, has() is false and nothing is shown.
                 if(data.has("isUserUnregistered") &&
                         data.getString("isUserUnregistered").equals("1"))  {
                     dataManager.saveNotificationData(remoteMessage.getData());
                     showLegacyNotification(data);
                 }
            }catch (Exception e){
                // Any failure here, such as a non-string "isUserUnregistered" value, is logged and
                // the message is dropped.
                ErrorLogger.logException(e);
            }



        }

    }

    /**
     * Shows a picture only when showPicture is YES and the URL is non-empty. loadImageSync
     * downloads on the calling thread, and a null bitmap or a thrown error falls back to the
     * big-text style.
     */
    public void showNewPushNotification(GenericPushModel genericPushModel, JSONObject data) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel again is harmless, because an existing channel ID leaves the
            // channel's settings as they are.
            createChannel("Default", "co.valmera.bw.notifications_default");

            NotificationCompat.Builder mNotifyBuilder =
                    new NotificationCompat.Builder(this, "co.valmera.bw.notifications_default");

            pushData.put("pushTitle", genericPushModel.getTitleText());
            mNotifyBuilder.setContentTitle(genericPushModel.getTitleText());

            if (genericPushModel.getShowPicture() == AppConstants.YesNo.YES.getValue() && !TextUtils.isEmpty(genericPushModel.getPictureUrl())) {
                try {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(genericPushModel.getPictureUrl());
                    bigPictureStyle.bigPicture(bitmap);
                    if (bitmap == null) {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.bigText(genericPushModel.getContentText());
                        mNotifyBuilder.setStyle(bigTextStyle);
                    } else {
                        if (!TextUtils.isEmpty(genericPushModel.getContentText())) {
                            // Collapsed content text is set only on the picture path. The big-text
                            // style carries the content on the other paths.
                            mNotifyBuilder.setContentText(genericPushModel.getContentText());
                        }
                        mNotifyBuilder.setStyle(bigPictureStyle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(genericPushModel.getContentText());
                    mNotifyBuilder.setStyle(bigTextStyle);
                }
            } else {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(genericPushModel.getContentText());
                mNotifyBuilder.setStyle(bigTextStyle);
            }

            mNotifyBuilder.setSmallIcon(getNotificationIcon());
            mNotifyBuilder.setAutoCancel(true);
            mNotifyBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            // A priority of 2 is PRIORITY_MAX, which only matters below 8.0, since the channel's
            // IMPORTANCE_HIGH governs from then on.
            mNotifyBuilder.setPriority(2);

            // The tap target and the action button share one PendingIntent, so both open the same
            // screen.
            PendingIntent intent = buildPendingIntent(data);
            mNotifyBuilder.setContentIntent(intent);

            if (genericPushModel.getShowActionButton() == AppConstants.YesNo.YES.getValue() && !TextUtils.isEmpty(genericPushModel.getActionButtonText()))
                mNotifyBuilder.addAction(R.drawable.ic_notification, genericPushModel.getActionButtonText(), intent);

            if (dataManager.isNotificationSoundEnabled()) {
                // The user's sound and vibration toggles are applied only below 8.0. From 8.0 on,
                // the channel settings decide both.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Uri NotificationAudioUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + R.raw.notification_audio);
                    mNotifyBuilder.setSound(NotificationAudioUri);
                }
            }

            if (dataManager.isNotificationVibrationEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // The pattern {0, 100} starts immediately and vibrates for 100 ms.
                    long[] pattern = new long[2];
                    pattern[0] = 0;
                    pattern[1] = 100;

                    mNotifyBuilder.setVibrate(pattern);
                }
            }
            // The time-based id makes each push a separate notification instead of replacing the
            // last one. Truncating to int still gives different ids for different milliseconds.
            mNotificationManager.notify((int) System.currentTimeMillis(), mNotifyBuilder.build());
        } catch (Exception e) {
            // Any failure while building is logged, and no notification is posted.
            ErrorLogger.logException(e);
        }
    }

    public void showLegacyNotification(JSONObject data) {
        try {

            // authenticated "0" broadcasts a SessionExpiredEvent on the application's event bus
            // and posts nothing.
            if(data.has("authenticated") && data.getString("authenticated").equals("0")) {
                ((ValmeraApplication)getApplicationContext()).getEventBus().send(new SessionExpiredEvent());

                return;
            }

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            String notificationType = data.optString("type");

            NotificationCompat.Builder mNotifyBuilder =
                    new NotificationCompat.Builder(this, "co.valmera.bw.notifications_default");

            if (TextUtils.isEmpty(data.optString("title"))) {
                // When the payload has no title, one is derived from the type. pushData records
                // the title before placeholder substitution, while the displayed title has it
                // substituted.
                pushData.put("pushTitle", StringUtils.getNotificationTitle(this, notificationType));
                mNotifyBuilder.setContentTitle(replacePlaceholders(StringUtils.getNotificationTitle(this, notificationType)));
            } else {
                pushData.put("pushTitle", data.optString("title"));
                mNotifyBuilder.setContentTitle(replacePlaceholders(data.optString("title")));
            }

            // A non-empty "attachment-url" selects the picture style, with the same big-text
            // fallback as the new-push builder.
            if (TextUtils.isEmpty(data.optString("attachment-url"))) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(replacePlaceholders(data.optString("message")));

                mNotifyBuilder.setStyle(bigTextStyle);
            } else {

                try {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(data.optString("attachment-url"));
                    bigPictureStyle.bigPicture(bitmap);

                    if (bitmap == null) {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.bigText(replacePlaceholders(data.optString("message")));

                        mNotifyBuilder.setStyle(bigTextStyle);

                    } else {
                        if(!TextUtils.isEmpty(replacePlaceholders(data.optString("message")))) {
                            mNotifyBuilder.setContentText(replacePlaceholders(data.optString("message")));
                        }
                        mNotifyBuilder.setStyle(bigPictureStyle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(replacePlaceholders(data.optString("message")));

                    mNotifyBuilder.setStyle(bigTextStyle);
                }
            }

            mNotifyBuilder.setSmallIcon(getNotificationIcon());
            mNotifyBuilder.setAutoCancel(true);
            mNotifyBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));

            mNotifyBuilder.setPriority(2);

            if (data.has("deeplink") && data.getString("deeplink") != null) {

                String deeplinkInfo = data.getString("deeplink");

                Gson gson = new Gson();
                DeeplinkModel deeplinkModel = gson.fromJson(deeplinkInfo, DeeplinkModel.class);

                if (deeplinkModel.getScreen() != null) {
                    // A CHAT_DETAILS push is dropped only when both paramFour and paramTwo are
                    // present. For example, if paramTwo is "42" and the current user ID is 7,
                    // nothing is shown. If either value is missing, the notification is shown.
                    if (deeplinkModel.getScreen().equalsIgnoreCase("CHAT_DETAILS")) {

                        String deeplinkFcmId = null;
                        int deeplinkCurrentUserID = -1;

                        try {

                            if (deeplinkModel.getParamFour() != null) {
                                deeplinkFcmId = deeplinkModel.getParamFour();
                            }

                            if (deeplinkModel.getParamTwo() != null) {
                                // A non-numeric paramTwo throws NumberFormatException, which is
                                // logged below, and the notification is then shown.
                                deeplinkCurrentUserID = Integer.parseInt(deeplinkModel.getParamTwo());
                            }


                            // Skip chat notifications for this device's own FCM id or for another user
                            if (deeplinkFcmId != null && deeplinkCurrentUserID != -1) {
                                // fcmToken is a static field. If it is null, equals throws, the
                                // inner catch logs it, and the notification is still shown.
                                if (ValmeraApplication.fcmToken.equals(deeplinkFcmId)
                                        || dataManager.getUserIdValue() != deeplinkCurrentUserID) {
                                    return; // Cancel notification show
                                }
                            }

                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }


                    }
                }
            }

            // Built only after the chat filter, so a suppressed push never creates a
            // PendingIntent.
            PendingIntent pendingIntent = buildPendingIntent(data);


            // Android's JSONObject.getInt accepts the string "1" from the data map. A non-numeric
            // value throws JSONException, and the outer catch then drops the whole notification.
            if (data.has("showActionButton") && data.getInt("showActionButton") == 1) {
                if (data.has("actionButtonText") && !TextUtils.isEmpty(data.getString("actionButtonText"))) {
                    mNotifyBuilder.addAction(R.drawable.ic_notification, data.getString("actionButtonText"), pendingIntent);
                }
            }

            mNotifyBuilder.setContentIntent(pendingIntent);

            if (dataManager.isNotificationSoundEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Uri NotificationAudioUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + R.raw.notification_audio);
                    mNotifyBuilder.setSound(NotificationAudioUri);
                }
            }

            if (dataManager.isNotificationVibrationEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    long[] pattern = new long[2];
                    pattern[0] = 0;
                    pattern[1] = 100;

                    mNotifyBuilder.setVibrate(pattern);
                }
            }
            mNotificationManager.notify((int) System.currentTimeMillis(), mNotifyBuilder.build());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The refreshed token goes to WebEngage, and the DataManager is asked to refresh its own
        // FCM token handling.
        WebEngage.get().setRegistrationID(s);
        dataManager.refreshFcmToken();
    }

}
